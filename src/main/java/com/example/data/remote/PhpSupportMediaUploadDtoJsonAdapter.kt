/*
 * Reads and writes PhpSupportMediaUploadDto as a JSON object keyed media_url, media_mime,
 * media_size and message_type. fromJson walks the object once and stores each value it recognises
 * in a local. Three of the keys belong to constructor parameters with defaults, and reading any of
 * them clears one bit of a mask. After the object closes, the mask chooses between a direct
 * constructor call and a reflective call to the defaults constructor, which is looked up once and
 * kept in constructorRef.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PhpSupportMediaUploadDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpSupportMediaUploadDto>() {
  /**
   * The indices 0 to 3 here are what selectName returns, so the when branches below must keep this
   * order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("media_url", "media_mime",
      "media_size", "message_type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "mediaUrl")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "mediaSize")

  @Volatile
  private var constructorRef: Constructor<PhpSupportMediaUploadDto>? = null

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("PhpSupportMediaUploadDto").append(')') }

  public override fun fromJson(reader: JsonReader): PhpSupportMediaUploadDto {
    var mediaUrl: String? = null
    var mediaMime: String? = null
    // Starts at 0L rather than null because the reflective constructor takes a primitive long,
    // which cannot receive null.
    var mediaSize: Long? = 0L
    var messageType: String? = null
    // All bits set means every defaulted parameter takes its default. Each key read clears its own
    // bit: bit 1 for media_mime, bit 2 for media_size and bit 3 for message_type.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          mediaUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaUrl",
              "media_url", reader)
        }
        1 -> {
          mediaMime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaMime",
              "media_mime", reader)
          // 0xfffffffd = 1111 1111 1111 1111 1111 1111 1111 1101
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          mediaSize = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaSize",
              "media_size", reader)
          // 0xfffffffb = 1111 1111 1111 1111 1111 1111 1111 1011
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          messageType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageType",
              "message_type", reader)
          // 0xfffffff7 = 1111 1111 1111 1111 1111 1111 1111 0111
          mask = mask and 0xfffffff7.toInt()
        }
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    // Clearing bits 1 to 3 gives 0xfffffff1, so this path runs only when all three defaulted keys
    // were read, and the !! operators cannot fail.
    if (mask == 0xfffffff1.toInt()) {
      // All parameters with defaults are already present.
      return PhpSupportMediaUploadDto(
        mediaUrl = mediaUrl ?: throw Util.missingProperty("mediaUrl", "media_url", reader),
        mediaMime = mediaMime!!,
        mediaSize = mediaSize!!,
        messageType = messageType!!
      )
    } else {
      // Example: with only media_url and media_size present, the mask is 0xfffffffb, so bits 1 and
      // 3 tell the defaults constructor to ignore the mediaMime and messageType values passed to
      // it.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          PhpSupportMediaUploadDto::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      return localConstructor.newInstance(
        mediaUrl ?: throw Util.missingProperty("mediaUrl", "media_url", reader),
        mediaMime,
        mediaSize,
        messageType,
        mask,
        /* DefaultConstructorMarker */ null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: PhpSupportMediaUploadDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("media_url")
    stringAdapter.toJson(writer, value_.mediaUrl)
    writer.name("media_mime")
    stringAdapter.toJson(writer, value_.mediaMime)
    writer.name("media_size")
    longAdapter.toJson(writer, value_.mediaSize)
    writer.name("message_type")
    stringAdapter.toJson(writer, value_.messageType)
    writer.endObject()
  }
}
