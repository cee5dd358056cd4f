/*
 * Reads and writes PhpUpdatePublicationRequest as JSON using Moshi's streaming reader and writer.
 * fromJson matches each key against a fixed option list and hands its value to a per-type adapter.
 * It also keeps a bit mask of which defaulted fields it saw. If all three were seen, it calls the
 * plain constructor. Otherwise it looks up the Kotlin defaults constructor by reflection, caches
 * it, and passes it the mask so unseen fields get their declared defaults. toJson writes the five
 * keys in declaration order through the same adapters.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpUpdatePublicationRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PhpUpdatePublicationRequest>() {
    /**
     * Order matters here: selectName returns an index into this list, and the branches 0 to 4 in
     * fromJson rely on these exact positions.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "publication_id", "user_id", "text_content", "link_url",
        "mentioned_user_ids"
    )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
        "publicationId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "userId")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "textContent")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "mentionedUserIds")

    /**
     * The defaults constructor is looked up by reflection the first time it is needed and then
     * reused. The field is volatile so other threads see the stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<PhpUpdatePublicationRequest>? = null

    override fun toString(): String =
        buildString(49) {
            append("GeneratedJsonAdapter(").append("PhpUpdatePublicationRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): PhpUpdatePublicationRequest? {
        reader.beginObject()
        var publicationId: Long? = null
        var userId: String? = null
        var textContent: String? = null
        var linkUrl: String? = null
        var mentionedUserIds: List<String>? = null
        // A value of -1 sets every bit, and a set bit tells the defaults constructor to use that
        // field's default. Bits 2, 3 and 4 belong to textContent, linkUrl and mentionedUserIds.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // JSON are ignored.
                    reader.skipName()
                    reader.skipValue()
                }

                // A JSON null here throws instead of being stored. If the key repeats, the later
                // value overwrites the earlier one.
                0 -> publicationId = longAdapter.fromJson(
                    reader)
                        ?:
                        throw Util.unexpectedNull("publicationId", "publication_id", reader)

                1 -> userId = stringAdapter.fromJson(
                    reader)
                        ?:
                        throw Util.unexpectedNull("userId", "user_id", reader)

                2 -> {
                    textContent = nullableStringAdapter.fromJson(reader)
                    // Bit 2 is cleared even when the value is an explicit null, so a present null
                    // counts as given.
                    mask = mask and 0xFFFFFFFB.toInt()
                }

                3 -> {
                    linkUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFF7.toInt()
                }

                4 -> {
                    mentionedUserIds = listOfStringAdapter.fromJson(
                        reader)
                            ?:
                            throw Util.unexpectedNull("mentionedUserIds", "mentioned_user_ids",
                        reader)
                    // The bit is cleared only after a non-null list was stored, which is why the
                    // later mentionedUserIds!! holds.
                    mask = mask and 0xFFFFFFEF.toInt()
                }
            }
        }
        reader.endObject()
        // All defaulted fields were present: use the primary constructor directly
        if (mask == 0xFFFFFFE3.toInt()) {
            return PhpUpdatePublicationRequest(
                publicationId = publicationId ?: throw Util.missingProperty("publicationId", "publication_id", reader),
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                textContent = textContent,
                linkUrl = linkUrl,
                mentionedUserIds = mentionedUserIds!!,
            )
        } else {
            // Example: if only text_content is present, mask is 0xFFFFFFFB. Bits 3 and 4 are still
            // set, so linkUrl becomes null and mentionedUserIds becomes empty.
            val localConstructor: Constructor<PhpUpdatePublicationRequest> = this.constructorRef ?:
                    PhpUpdatePublicationRequest::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Required fields are checked only here, after the whole object has been read, so an
            // absent publication_id or user_id fails with missingProperty rather than
            // unexpectedNull. The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                publicationId ?: throw Util.missingProperty("publicationId", "publication_id", reader),
                userId ?: throw Util.missingProperty("userId", "user_id", reader),
                textContent,
                linkUrl,
                mentionedUserIds,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: PhpUpdatePublicationRequest?) {
        if (value == null) {
            // fromJson never returns null, so a null value is refused unless the adapter is
            // wrapped with nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("publication_id")
        longAdapter.toJson(writer, value.publicationId)
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("text_content")
        // With the writer's serializeNulls off, which is Moshi's default, a null textContent or
        // linkUrl drops its key from the output.
        nullableStringAdapter.toJson(writer, value.textContent)
        writer.name("link_url")
        nullableStringAdapter.toJson(writer, value.linkUrl)
        writer.name("mentioned_user_ids")
        listOfStringAdapter.toJson(writer, value.mentionedUserIds)
        writer.endObject()
    }
}
