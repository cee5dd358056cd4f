/*
 * Reads and writes PhpStoryViewerDto as a JSON object with five keys, of which "id" must be
 * present and non-null. fromJson gathers values into locals and records in a bitmask which of the
 * four optional keys appeared. If all four appeared it calls the normal constructor. Otherwise it
 * calls the Kotlin defaults constructor, cached after its first lookup, so absent fields get the
 * class's empty-string defaults. toJson always writes all five keys, in the same order as the
 * options.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpStoryViewerDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpStoryViewerDto>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "username",
        "name",
        "avatar_url",
        "viewed_at",
    )

    /**
     * Non-null values are enforced by the callers with ?: throw, not by this adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "username")

    @Volatile
    private var constructorRef: Constructor<PhpStoryViewerDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PhpStoryViewerDto)"

    override fun fromJson(reader: JsonReader): PhpStoryViewerDto {
        var id: String? = null
        var username: String? = null
        var name: String? = null
        var avatarUrl: String? = null
        var viewedAt: String? = null
        // A cleared bit marks a defaulted parameter that was present in the JSON.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null id throws here, while a missing id throws later, when the object is
                // built.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    avatarUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    viewedAt = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Passes only when all four optional keys were seen; the mask then equals -1 with bits 1
        // to 4 cleared, which is -31.
        if (mask == (2 or 4 or 8 or 0x10).inv()) {
            return PhpStoryViewerDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                username = username,
                name = name,
                avatarUrl = avatarUrl,
                viewedAt = viewedAt,
            )
        }
        // Some values are missing: use the synthetic constructor so the class defaults apply.
        val localConstructor: Constructor<PhpStoryViewerDto> = this.constructorRef
            ?: PhpStoryViewerDto::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // The parameter types looked up above must match this argument list: five strings, then
        // the mask, then null for the marker.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            username,
            name,
            avatarUrl,
            viewedAt,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: PhpStoryViewerDto?) {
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
        writer.name("avatar_url")
        nullableStringAdapter.toJson(writer, value_.avatarUrl)
        writer.name("viewed_at")
        nullableStringAdapter.toJson(writer, value_.viewedAt)
        writer.endObject()
    }
}
