/*
 * Converts PhpTokenUpdateRequest to and from a JSON object with user_id and fcm_token keys.
 * fromJson reads both strings in any order, skips other keys, and builds the request only after
 * the object closes. toJson writes both keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpTokenUpdateRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpTokenUpdateRequest>() {
  /**
   * Option indices 0 and 1 match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "fcm_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("PhpTokenUpdateRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpTokenUpdateRequest {
    var userId: String? = null
    var fcmToken: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null for either key fails here, while a missing key fails only after
        // endObject.
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
            reader)
        1 -> fcmToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fcmToken",
            "fcm_token", reader)
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    // Neither property has a default, so a missing key throws instead of reaching the constructor.
    return PhpTokenUpdateRequest(
      userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
      fcmToken = fcmToken ?: throw Util.missingProperty("fcmToken", "fcm_token", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PhpTokenUpdateRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("fcm_token")
    stringAdapter.toJson(writer, value_.fcmToken)
    writer.endObject()
  }
}
