/*
 * Maps JSON with an optional "ws_url" string to PhpRealtimeConfigDto and back. fromJson records
 * which constructor parameters it saw in a bit mask. When the key is absent, it calls the Kotlin
 * defaults constructor through reflection so the data class default applies, and it keeps that
 * constructor for later reads.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PhpRealtimeConfigDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpRealtimeConfigDto?>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ws_url")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "wsUrl")

  @Volatile
  private var constructorRef: Constructor<PhpRealtimeConfigDto>? = null

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("PhpRealtimeConfigDto").append(')') }

  override fun fromJson(reader: JsonReader): PhpRealtimeConfigDto {
    var wsUrl: String? = ""
    // Bit 0 set means wsUrl still needs its default value, and all bits start set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // wsUrl
          wsUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("wsUrl", "ws_url",
              reader)
          // Clearing bit 0 marks wsUrl as supplied; a JSON null for the key has already thrown
          // above.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with "ws_url" present the mask is 0xfffffffe and the plain constructor runs; with
    // {} it stays -1 and the defaults path runs.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters are present
      return PhpRealtimeConfigDto(
        wsUrl = wsUrl!!
      )
    } else {
      // The reflective lookup is stored in constructorRef so that later reads reuse it.
      val localConstructor: Constructor<PhpRealtimeConfigDto> = this.constructorRef ?:
          PhpRealtimeConfigDto::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
          wsUrl,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: PhpRealtimeConfigDto?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ws_url")
    stringAdapter.toJson(writer, value.wsUrl)
    writer.endObject()
  }
}
