/*
 * Turns PhpDeleteMessageMediaRequest into a JSON object with the keys user_id and message_id, and
 * back again. user_id goes through a String adapter and message_id through a long adapter. While
 * reading, each known key overwrites its local variable, so with a duplicate key the later value
 * wins. Unknown keys are skipped whole. After the object closes, either id being absent throws
 * instead of building a partial request. Writing emits user_id first, then message_id.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpDeleteMessageMediaRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhpDeleteMessageMediaRequest>() {
  /**
   * Index 0 is user_id and index 1 is message_id; a name outside this list yields -1 and is
   * skipped below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "message_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * The lookup uses the primitive long type, so message_id is read as a whole number and held in
   * the nullable local until the object ends.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "messageId")

  /**
   * 50 is the exact length of the resulting text: a 21-character prefix, the 28-character class
   * name and a closing parenthesis.
   */
  public override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("PhpDeleteMessageMediaRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpDeleteMessageMediaRequest {
    var userId: String? = null
    var messageId: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)

        1 -> messageId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageId",
            "message_id", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PhpDeleteMessageMediaRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        messageId = messageId ?: throw Util.missingProperty("messageId", "message_id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PhpDeleteMessageMediaRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("message_id")
    longAdapter.toJson(writer, value_.messageId)
    writer.endObject()
  }
}
