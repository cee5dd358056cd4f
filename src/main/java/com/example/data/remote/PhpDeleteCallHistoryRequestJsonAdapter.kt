/*
 * Turns PhpDeleteCallHistoryRequest into a JSON object with the keys user_id and call_id, and back
 * again. Both values go through one shared String adapter. Reading walks the object key by key,
 * keeps the last value seen for each known key and skips any other key. The request is built only
 * once the object is closed. A key given as null and a key left out both throw, so no request is
 * built with an id missing.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpDeleteCallHistoryRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhpDeleteCallHistoryRequest>() {
  /**
   * The order of names here fixes what selectName returns: 0 for user_id, 1 for call_id, and -1
   * for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "call_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * The capacity of 49 is exactly the length of the text built here: a 21-character prefix, the
   * 27-character class name and one closing parenthesis.
   */
  public override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("PhpDeleteCallHistoryRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpDeleteCallHistoryRequest {
    var userId: String? = null
    var callId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)

        1 -> callId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callId",
            "call_id", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Missing keys are checked only after the closing brace, so an object without call_id is read
    // to its end before missingProperty throws.
    reader.endObject()
    return PhpDeleteCallHistoryRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        callId = callId ?: throw Util.missingProperty("callId", "call_id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PhpDeleteCallHistoryRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("call_id")
    stringAdapter.toJson(writer, value_.callId)
    writer.endObject()
  }
}
