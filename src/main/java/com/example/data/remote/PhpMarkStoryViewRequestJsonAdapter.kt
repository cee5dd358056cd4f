/*
 * Serialises PhpMarkStoryViewRequest as a JSON object holding story_id and user_id, and parses it
 * back. Parsing accepts the keys in either order, ignores extra keys, and requires both values to
 * be present and non-null. Writing emits story_id before user_id.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpMarkStoryViewRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpMarkStoryViewRequest>() {
  /**
   * selectName returns 0 for story_id and 1 for user_id, matching the branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("story_id", "user_id")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "storyId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * Capacity 45 equals the label length: 21 + 23 + 1.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("PhpMarkStoryViewRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): PhpMarkStoryViewRequest {
    var storyId: Long? = null
    var userId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // When the same key appears twice, the last value wins.
      when (reader.selectName(options)) {
        0 -> storyId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("storyId",
            "story_id", reader)
        1 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent key is reported here with both its Kotlin and JSON names.
    return PhpMarkStoryViewRequest(
        storyId = storyId ?: throw Util.missingProperty("storyId", "story_id", reader),
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: PhpMarkStoryViewRequest?) {
    // A null request is rejected; the adapter must be wrapped with nullSafe() to write null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("story_id")
    longAdapter.toJson(writer, value.storyId)
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.endObject()
  }
}
