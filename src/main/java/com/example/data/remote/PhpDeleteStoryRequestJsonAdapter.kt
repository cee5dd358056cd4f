/*
 * Converts PhpDeleteStoryRequest to and from a JSON object with the keys story_id and user_id,
 * handing each value to Moshi's Long or String adapter. fromJson reads the keys in any order into
 * nullable locals and skips unknown keys. It builds the object only after endObject, so both keys
 * must be present. toJson always writes the two keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpDeleteStoryRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpDeleteStoryRequest>() {
  /**
   * selectName returns index 0 for story_id and 1 for user_id, so the when branches in fromJson
   * depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("story_id", "user_id")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "storyId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("PhpDeleteStoryRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpDeleteStoryRequest {
    var storyId: Long? = null
    var userId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null throws here, while an absent key throws later as a missing
        // property. If a key is repeated, the last value wins because each read overwrites the
        // local.
        0 -> storyId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("storyId",
            "story_id", reader)
        1 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
      }
    }
    reader.endObject()
    return PhpDeleteStoryRequest(
      storyId = storyId ?: throw Util.missingProperty("storyId", "story_id", reader),
      userId = userId ?: throw Util.missingProperty("userId", "user_id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PhpDeleteStoryRequest?) {
    // A null value is rejected instead of being written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("story_id")
    longAdapter.toJson(writer, value_.storyId)
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.endObject()
  }
}
