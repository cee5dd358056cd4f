/*
 * Reads and writes PhpPublicationMediaUploadDto as a JSON object with snake_case keys. fromJson
 * collects keys in any order, rejects a null or absent media_url, and marks in a bitmask which
 * optional keys appeared. When all three appeared it calls the constructor directly. Otherwise a
 * cached, reflectively found defaults constructor lets each absent key take its declared default.
 * toJson writes all four keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpPublicationMediaUploadDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpPublicationMediaUploadDto>() {
    /**
     * Positions 0 to 3 are the selectName results dispatched in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("media_url",
        "media_mime", "media_size", "publication_type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "mediaUrl")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "mediaMime")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "mediaSize")

    /**
     * Looked up on the first body that lacks an optional key and reused afterwards; volatile so
     * the stored value is visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<PhpPublicationMediaUploadDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PhpPublicationMediaUploadDto)"

    override fun fromJson(reader: JsonReader): PhpPublicationMediaUploadDto {
        var mediaUrl: String? = null
        var mediaMime: String? = null
        var mediaSize: Long? = null
        var publicationType: String? = null
        // Bits 1, 2 and 3 track media_mime, media_size and publication_type; bit 0 is never
        // cleared.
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
              mediaUrl = stringAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("mediaUrl", "media_url", reader)
            }
            1 -> {
              mediaMime = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xfffffffd.toInt()
            }
            2 -> {
              // Clearing bit 2 means an explicit null size stays null, whereas an absent
              // media_size leaves the bit set and the constructor supplies 0L.
              mediaSize = nullableLongAdapter.fromJson(reader)
              mask = mask and 0xfffffffb.toInt()
            }
            3 -> {
              publicationType = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xfffffff7.toInt()
            }
          }
        }
        reader.endObject()
        // 0xfffffff1 is -1 with bits 1 to 3 cleared. For example,
        // {"media_url":"u","media_mime":"m"} clears only bit 1, giving 0xfffffffd, so the
        // reflective branch runs and media_size becomes 0L while publication_type becomes null.
        if (mask == 0xfffffff1.toInt()) {
          // All parameters with defaults are set, invoke the constructor directly
          return PhpPublicationMediaUploadDto(
              mediaUrl = mediaUrl ?: throw Util.missingProperty("mediaUrl", "media_url", reader),
              mediaMime = mediaMime,
              mediaSize = mediaSize,
              publicationType = publicationType)
        } else {
          // Reflectively invoke the synthetic defaults constructor
          @Suppress("UNCHECKED_CAST")
          val localConstructor = this.constructorRef ?:
              PhpPublicationMediaUploadDto::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, Long::class.javaObjectType, String::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
          // The trailing mask and null fill the defaults constructor's extra int and marker
          // parameters.
          return localConstructor.newInstance(
              mediaUrl ?: throw Util.missingProperty("mediaUrl", "media_url", reader),
              mediaMime,
              mediaSize,
              publicationType,
              mask,
              null
          )
        }
    }

    /**
     * Null DTOs are rejected rather than written; null optional fields are passed to the writer
     * like any other value.
     */
    override fun toJson(writer: JsonWriter, value_: PhpPublicationMediaUploadDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("media_url")
        stringAdapter.toJson(writer, value_.mediaUrl)
        writer.name("media_mime")
        nullableStringAdapter.toJson(writer, value_.mediaMime)
        writer.name("media_size")
        nullableLongAdapter.toJson(writer, value_.mediaSize)
        writer.name("publication_type")
        nullableStringAdapter.toJson(writer, value_.publicationType)
        writer.endObject()
    }
}
