/*
 * Converts PhpWebRtcSignalRequest to and from JSON objects with Moshi. Reading matches each key
 * against a fixed options table, passes each value to a string adapter, and records in a bitmask
 * which optional fields appeared. If both optional fields were present, it calls the primary
 * constructor. Otherwise it calls the defaults constructor through reflection, so absent fields
 * take their declared defaults. Writing always emits all four keys in one fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpWebRtcSignalRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpWebRtcSignalRequest>() {
  /**
   * selectName returns indices in this order, so the when branches 0 to 3 depend on it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("action", "call_id", "sdp",
      "candidate")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "sdp")

  /**
   * The constructor is looked up on first need and reused; Volatile lets other threads see the
   * cached reference.
   */
  @Volatile
  private var constructorRef: Constructor<PhpWebRtcSignalRequest>? = null

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("PhpWebRtcSignalRequest").append(')')
      }

  override fun fromJson(reader: JsonReader): PhpWebRtcSignalRequest {
    var action: String? = null
    var callId: String? = null
    var sdp: String? = null
    var candidate: String? = null
    // Every bit starts set; reading sdp clears bit 2 and reading candidate clears bit 3, so a bit
    // still set marks a parameter that needs its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for a required key fails here rather than being stored.
          action = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("action", "action",
              reader)
        }
        1 -> {
          callId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callId",
              "call_id", reader)
        }
        2 -> {
          sdp = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          candidate = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With both optional keys read, -1 loses bits 2 and 3 and equals 0xfffffff3; if only sdp was
    // read, 0xfffffffb remains, so the reflective path runs and candidate gets its default.
    if (mask0 == 0xfffffff3.toInt()) {
      // All parameters with reflection-compatible argument names were present.
      @Suppress("UNCHECKED_CAST")
      return PhpWebRtcSignalRequest(
        action = action ?: throw Util.missingProperty("action", "action", reader),
        callId = callId ?: throw Util.missingProperty("callId", "call_id", reader),
        sdp = sdp,
        candidate = candidate,
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PhpWebRtcSignalRequest> = this.constructorRef ?:
          PhpWebRtcSignalRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Missing required keys still throw here; the mask tells the constructor which parameters
      // take their defaults, and the trailing null fills the marker slot.
      return localConstructor.newInstance(
          action ?: throw Util.missingProperty("action", "action", reader),
          callId ?: throw Util.missingProperty("callId", "call_id", reader),
          sdp,
          candidate,
          mask0,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PhpWebRtcSignalRequest?) {
    // A null object is rejected rather than written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("action")
    stringAdapter.toJson(writer, value_.action)
    writer.name("call_id")
    stringAdapter.toJson(writer, value_.callId)
    writer.name("sdp")
    nullableStringAdapter.toJson(writer, value_.sdp)
    writer.name("candidate")
    nullableStringAdapter.toJson(writer, value_.candidate)
    writer.endObject()
  }
}
