/*
 * Turns PhpDeletePublicationRequest into a JSON object with the keys publication_id and user_id,
 * and back again. publication_id uses a long adapter and user_id a String adapter. Reading loops
 * over the object's names, stores each recognized value and skips the rest. Unlike the other
 * delete requests, publication_id comes first, in both the option indexes and the written output.
 * A null value throws as soon as it is read; an absent key throws only after the whole object has
 * been consumed.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PhpDeletePublicationRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhpDeletePublicationRequest>() {
  /**
   * selectName maps publication_id to 0 and user_id to 1, matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("publication_id", "user_id")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "publicationId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  public override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("PhpDeletePublicationRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpDeletePublicationRequest {
    var publicationId: Long? = null
    var userId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated publication_id key replaces the earlier value, since each read simply
        // reassigns the local.
        0 -> publicationId = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("publicationId", "publication_id", reader)

        1 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PhpDeletePublicationRequest(
        publicationId = publicationId ?: throw Util.missingProperty("publicationId",
            "publication_id", reader),
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PhpDeletePublicationRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in declaration order, publication_id before user_id, whatever order they
    // arrived in.
    writer.beginObject()
    writer.name("publication_id")
    longAdapter.toJson(writer, value_.publicationId)
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.endObject()
  }
}
