/*
 * Converts PhpAccountDeletionRequest to and from a JSON object whose single key user_id maps to
 * the userId property. The string value itself is handed to a String adapter obtained from Moshi.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PhpAccountDeletionRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PhpAccountDeletionRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("PhpAccountDeletionRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpAccountDeletionRequest {
    var userId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 for user_id and -1 for any other key, so unknown keys are skipped
      // rather than rejected.
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A JSON null for user_id already threw inside the loop, and an absent key throws here, so a
    // returned request always has a userId.
    return PhpAccountDeletionRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PhpAccountDeletionRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.endObject()
  }
}
