/*
 * Reads and writes PhpAccountPrivacyRequest as a JSON object with keys user_id and is_private. The
 * values go through a String adapter and a primitive Boolean adapter from Moshi, and the key order
 * in options fixes the indices that fromJson switches on.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PhpAccountPrivacyRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PhpAccountPrivacyRequest>() {
  /**
   * Index 0 is user_id and index 1 is is_private, so reordering these names would swap which
   * branch in fromJson handles each key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "is_private")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isPrivate")

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("PhpAccountPrivacyRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpAccountPrivacyRequest {
    var userId: String? = null
    var isPrivate: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
            reader)
        1 -> isPrivate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isPrivate",
            "is_private", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both properties are required: an absent key throws here, and an explicit JSON null already
    // threw during the loop. For example, {"user_id":"a"} alone fails on is_private.
    return PhpAccountPrivacyRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        isPrivate = isPrivate ?: throw Util.missingProperty("isPrivate", "is_private", reader)
    )
  }

  /**
   * Both keys are always written, with user_id first.
   */
  public override fun toJson(writer: JsonWriter, value_: PhpAccountPrivacyRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("is_private")
    booleanAdapter.toJson(writer, value_.isPrivate)
    writer.endObject()
  }
}
