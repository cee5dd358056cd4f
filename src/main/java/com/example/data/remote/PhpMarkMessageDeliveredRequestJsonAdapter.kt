/*
 * Converts PhpMarkMessageDeliveredRequest to and from a JSON object with the keys user_id and
 * message_id, using Moshi's String and Long adapters. fromJson accepts the keys in any order and
 * skips unknown keys. It constructs the object only after the JSON object is closed, so both keys
 * must be present and non-null. toJson writes them in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpMarkMessageDeliveredRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpMarkMessageDeliveredRequest>() {
  /**
   * Index 0 is user_id and index 1 is message_id, and the when in fromJson relies on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "message_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "messageId")

  public override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("PhpMarkMessageDeliveredRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpMarkMessageDeliveredRequest {
    var userId: String? = null
    var messageId: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
        // A JSON null for message_id fails here, whereas an absent key fails at construction
        // below.
        1 -> messageId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageId",
            "message_id", reader)
      }
    }
    reader.endObject()
    return PhpMarkMessageDeliveredRequest(
      userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
      messageId = messageId ?: throw Util.missingProperty("messageId", "message_id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PhpMarkMessageDeliveredRequest?) {
    // Null values are rejected; callers that need to write null must use the nullSafe wrapper
    // named in the message.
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
