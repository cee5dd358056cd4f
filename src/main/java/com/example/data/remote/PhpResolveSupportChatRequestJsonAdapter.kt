/*
 * Converts between PhpResolveSupportChatRequest and JSON objects with "session_token" and
 * "support_user_id". fromJson accepts the keys in any order, matching each by its index in options
 * and skipping unknown keys. It builds the object only after the closing brace. Neither field has
 * a default, so toJson writes both and fromJson demands both.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpResolveSupportChatRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<PhpResolveSupportChatRequest?>() {
  private val options: JsonReader.Options = JsonReader.Options.of("session_token", "support_user_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionToken")

  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("PhpResolveSupportChatRequest").append(')') }

  override fun fromJson(reader: JsonReader): PhpResolveSupportChatRequest {
    var sessionToken: String? = null
    var supportUserId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Indexes 0 and 1 follow the order of names given to options, and -1 means an unrecognised
      // key.
      when (reader.selectName(options)) {
        0 -> sessionToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionToken",
            "session_token", reader)
        1 -> supportUserId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("supportUserId",
            "support_user_id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its variable null and throws missingProperty here; a key
    // present with a JSON null has already thrown unexpectedNull.
    return PhpResolveSupportChatRequest(
        sessionToken = sessionToken ?: throw Util.missingProperty("sessionToken", "session_token",
            reader),
        supportUserId = supportUserId ?: throw Util.missingProperty("supportUserId",
            "support_user_id", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: PhpResolveSupportChatRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("session_token")
    stringAdapter.toJson(writer, value.sessionToken)
    writer.name("support_user_id")
    stringAdapter.toJson(writer, value.supportUserId)
    writer.endObject()
  }
}
