/*
 * Converts PhpMessageMediaUploadDto to and from JSON. fromJson reads fields by option index
 * through delegate adapters and clears a mask bit for each optional key it meets. With all
 * optional keys present it calls the primary constructor; otherwise it calls the defaults
 * constructor, found once by reflection and cached.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpMessageMediaUploadDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpMessageMediaUploadDto>() {
    /**
     * The indexes 0 to 3 follow this order and match the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("media_url", "media_mime",
            "media_size", "message_type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "mediaUrl")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "mediaMime")

    /**
     * Uses the boxed Long type so that a JSON null reads as null instead of failing as a
     * primitive.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "mediaSize")

    /**
     * Looked up on the first read that lacks an optional key, then reused.
     */
    @Volatile
    private var constructorRef: Constructor<PhpMessageMediaUploadDto>? = null

    public override fun fromJson(reader: JsonReader): PhpMessageMediaUploadDto {
        var mask = -1
        var mediaUrl: String? = null
        var mediaMime: String? = null
        var mediaSize: Long? = null
        var messageType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // media_url is required: an explicit null throws here, and an absent key
                    // throws at construction.
                    mediaUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaUrl",
                            "media_url", reader)
                }
                1 -> {
                    mediaMime = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    mediaSize = nullableLongAdapter.fromJson(reader)
                    // Clears bit 2 (0x4) even for a JSON null, so "media_size": null gives a null
                    // size. An absent key leaves the bit set and gives the default 0.
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    messageType = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff1 is -1 with bits 1, 2 and 3 cleared. For example, {"media_url":"u"} keeps the
        // mask at -1 and skips this branch. The reflective call then fills mediaMime and
        // messageType with null and mediaSize with 0.
        if (mask == 0xfffffff1.toInt()) {
            // All parameters with defaults were present, invoke the constructor directly
            return PhpMessageMediaUploadDto(
                mediaUrl = mediaUrl ?: throw Util.missingProperty("mediaUrl", "media_url", reader),
                mediaMime = mediaMime,
                mediaSize = mediaSize,
                messageType = messageType,
            )
        }
        // Reflectively invoke the synthetic defaults constructor
        @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<PhpMessageMediaUploadDto> =
                this.constructorRef ?: PhpMessageMediaUploadDto::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Long::class.javaObjectType, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
                it }
        // The arguments follow the declared parameter order, then the mask, then the null marker
        // that the defaults constructor expects.
        return localConstructor.newInstance(
            mediaUrl ?: throw Util.missingProperty("mediaUrl", "media_url", reader),
            mediaMime,
            mediaSize,
            messageType,
            mask,
            null,
        )
    }

    /**
     * Always writes all four names in declaration order. Null values depend on the writer's null
     * setting.
     */
    public override fun toJson(writer: JsonWriter, value_: PhpMessageMediaUploadDto?) {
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
        writer.name("message_type")
        nullableStringAdapter.toJson(writer, value_.messageType)
        writer.endObject()
    }

    /**
     * The capacity of 46 equals the length of the finished text.
     */
    public override fun toString(): String = buildString(46) {
            append("GeneratedJsonAdapter(").append("PhpMessageMediaUploadDto").append(')') }
}
