/*
 * Maps PhpMarkPublicationViewRequest to a JSON object with publication_id first and user_id
 * second, and back again. Both values are required. fromJson rejects a null value as soon as it is
 * read, and rejects an absent key once the whole object has been consumed.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpMarkPublicationViewRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpMarkPublicationViewRequest>() {
  /**
   * Index 0 is publication_id and 1 is user_id in the when inside fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("publication_id", "user_id")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "publicationId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * 51 is the exact length of the label: 21 + 29 + 1.
   */
  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("PhpMarkPublicationViewRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): PhpMarkPublicationViewRequest {
    var publicationId: Long? = null
    var userId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Keys may come in any order; unrecognised keys give -1 and are skipped along with their
      // values.
      when (reader.selectName(options)) {
        0 -> publicationId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publicationId",
            "publication_id", reader)
        1 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each local can be null here only if its key was absent, because a null read from JSON has
    // already thrown.
    return PhpMarkPublicationViewRequest(
        publicationId = publicationId ?: throw Util.missingProperty("publicationId", "publication_id", reader),
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: PhpMarkPublicationViewRequest?) {
    // Writing a null request throws; nullSafe() is the way to allow JSON null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("publication_id")
    longAdapter.toJson(writer, value.publicationId)
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.endObject()
  }
}
