/*
 * Converts PhpCallRequest to and from a JSON object keyed caller_id, receiver_id and call_type,
 * all required strings. With no defaulted parameters there is no mask or reflective constructor.
 * fromJson collects the three values and calls the constructor directly, and toJson writes them
 * back in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Generated Moshi adapter for [PhpCallRequest].
 */
@Suppress(
    "UNCHECKED_CAST",
    "UNUSED_EXPRESSION",
    "UNUSED_VARIABLE",
    "redundant",
)
public class PhpCallRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpCallRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("caller_id", "receiver_id",
      "call_type")

  /**
   * A single String adapter is shared by all three fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "callerId")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("PhpCallRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpCallRequest {
    var callerId: String? = null
    var receiverId: String? = null
    var callType: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Keys may arrive in any order; a repeated key overwrites the earlier value, and unknown
      // keys are skipped along with their values.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // callerId
          callerId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callerId",
              "caller_id", reader)
        }
        1 -> {
          // receiverId
          receiverId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("receiverId",
              "receiver_id", reader)
        }
        2 -> {
          // callType
          callType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callType",
              "call_type", reader)
        }
      }
    }
    reader.endObject()
    // An absent key throws a missing-property JsonDataException naming both the Kotlin property
    // and the JSON key, whereas an explicit null was already rejected inside the loop.
    return PhpCallRequest(
      callerId = callerId ?: throw Util.missingProperty("callerId", "caller_id", reader),
      receiverId = receiverId ?: throw Util.missingProperty("receiverId", "receiver_id", reader),
      callType = callType ?: throw Util.missingProperty("callType", "call_type", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PhpCallRequest?) {
    // A null value cannot be written as an object here; callers wanting JSON null must wrap the
    // adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("caller_id")
    stringAdapter.toJson(writer, value_.callerId)
    writer.name("receiver_id")
    stringAdapter.toJson(writer, value_.receiverId)
    writer.name("call_type")
    stringAdapter.toJson(writer, value_.callType)
    writer.endObject()
  }
}
