/*
 * Reads and writes PhpStoryMentionDto as a JSON object with the keys "id", "username" and "name",
 * and requires a non-null id. fromJson collects each value in a local and records in a bitmask
 * which optional keys appeared. It then calls the plain constructor when both optional keys were
 * present, or a cached reflective constructor otherwise, so that the class defaults fill the gaps.
 * toJson writes the three keys in fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpStoryMentionDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpStoryMentionDto>() {

    /**
     * The position of each name here is the index selectName returns, so the when branches in
     * fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "username",
        "name",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "username")

    /**
     * Caches the reflective constructor; two threads may both look it up, and each then stores an
     * equal constructor.
     */
    @Volatile
    private var constructorRef: Constructor<PhpStoryMentionDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PhpStoryMentionDto)"

    override fun fromJson(reader: JsonReader): PhpStoryMentionDto {
        var id: String? = null
        var username: String? = null
        var name: String? = null
        // A cleared bit marks a defaulted parameter that was present in the JSON.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // An unknown key gives -1 and is skipped, and a repeated key overwrites the earlier
            // value.
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: with only "id" and "username" in the JSON the mask is -1 and 2.inv(), which
        // still has bit 2 set, so this test fails and name takes its class default.
        if (mask == (2 or 4).inv()) {
            return PhpStoryMentionDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                username = username,
                name = name,
            )
        }
        // Some values are missing: use the synthetic constructor so the class defaults apply.
        val localConstructor: Constructor<PhpStoryMentionDto> = this.constructorRef
            ?: PhpStoryMentionDto::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            username,
            name,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: PhpStoryMentionDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
