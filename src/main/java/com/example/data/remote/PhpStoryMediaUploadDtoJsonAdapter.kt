/*
 * Reads and writes PhpStoryMediaUploadDto as a JSON object. fromJson stores each value by the
 * index of its matched key, then constructs the DTO, throwing if media_url is absent or null.
 * toJson emits all four keys in a fixed order. Adapters are fetched from Moshi once per adapter
 * instance and reused on every call.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PhpStoryMediaUploadDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpStoryMediaUploadDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("media_url", "media_mime",
        "media_size", "story_type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "mediaUrl")

    /**
     * Shared by media_mime and story_type.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "mediaMime")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "mediaSize")

    override fun toString(): String = "GeneratedJsonAdapter(PhpStoryMediaUploadDto)"

    override fun fromJson(reader: JsonReader): PhpStoryMediaUploadDto {
        var mediaUrl: String? = null
        var mediaMime: String? = null
        // This starts at 0L rather than null, so an absent media_size becomes 0, the same as the
        // constructor default. An explicit null still overrides it: {"media_url":"x"} gives 0, but
        // {"media_url":"x","media_size":null} gives null.
        var mediaSize: Long? = 0L
        var storyType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null for media_url throws immediately; a missing media_url is caught
                // after the loop.
                0 -> mediaUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaUrl",
                    "media_url", reader)
                1 -> mediaMime = nullableStringAdapter.fromJson(reader)
                2 -> mediaSize = nullableLongAdapter.fromJson(reader)
                3 -> storyType = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Every argument is passed, so the data class defaults never apply here; the initial value
        // of mediaSize stands in for its default.
        return PhpStoryMediaUploadDto(
            mediaUrl = mediaUrl ?: throw Util.missingProperty("mediaUrl", "media_url", reader),
            mediaMime = mediaMime,
            mediaSize = mediaSize,
            storyType = storyType,
        )
    }

    override fun toJson(writer: JsonWriter, value: PhpStoryMediaUploadDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("media_url")
        stringAdapter.toJson(writer, value.mediaUrl)
        writer.name("media_mime")
        nullableStringAdapter.toJson(writer, value.mediaMime)
        writer.name("media_size")
        nullableLongAdapter.toJson(writer, value.mediaSize)
        writer.name("story_type")
        nullableStringAdapter.toJson(writer, value.storyType)
        writer.endObject()
    }
}
