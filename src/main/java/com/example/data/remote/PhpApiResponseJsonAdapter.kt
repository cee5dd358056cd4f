/*
 * Reads and writes PhpApiResponse<T> as a JSON object with the keys success, message and data.
 * Each value is handed to an adapter obtained from the given Moshi, and data uses the single type
 * argument T. fromJson accepts the fields in any order and records in a bit mask which of message
 * and data were present. It then builds the object either directly or through a cached reflective
 * constructor that fills in defaults for the absent ones. toJson always writes all three keys in a
 * fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

@OptIn(ExperimentalStdlibApi::class)
class PhpApiResponseJsonAdapter<T : Any>(
  moshi: Moshi,
  types: Array<Type>,
) : JsonAdapter<PhpApiResponse<T>>() {
  init {
    // Exactly one type is required because types[0] supplies the adapter for data, so a wrong type
    // count fails here at construction rather than during parsing.
    require(types.size == 1) {
      "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "data")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val nullableTNullableAnyAdapter: JsonAdapter<T?> = moshi.adapter(types[0], emptySet(),
      "data")

  @Volatile
  private var constructorRef: Constructor<PhpApiResponse<T>>? = null

  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("PhpApiResponse").append(')') }

  public override fun fromJson(reader: JsonReader): PhpApiResponse<T> {
    var success: Boolean? = null
    var message: String? = null
    var data: T? = null
    // Starts with every bit set, and a cleared bit marks a parameter that was read: bit 1 for
    // message and bit 2 for data. success has no bit because it must always be present.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // success is not nullable
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success",
              reader)
        }
        1 -> {
          // message is not nullable
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // An explicit JSON null still clears the bit, so null is passed through instead of the
          // default.
          data = nullableTNullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 is -1 with bits 1 and 2 cleared. For example, {"success":true,"message":"ok"}
    // leaves bit 2 set and takes the reflective path.
    return if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      PhpApiResponse(
        success = success ?: throw Util.missingProperty("success", "success", reader),
        message = message!!,
        data = data
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PhpApiResponse<T>> =
          this.constructorRef ?:
          (PhpApiResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, Any::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER) as Constructor<PhpApiResponse<T>>).also { this.constructorRef = it }
      // The int mask tells the defaults constructor which arguments to replace, and the trailing
      // null fills the marker parameter.
      localConstructor.newInstance(
        success ?: throw Util.missingProperty("success", "success", reader),
        message,
        data,
        mask0,
        null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: PhpApiResponse<T>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("data")
    nullableTNullableAnyAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
