/*
 * Converts PhpStoryInteractionRequest to and from a JSON object with snake_case keys. fromJson
 * accepts keys in any order, collecting them into locals, then builds the request and fails if
 * action, story_id or user_id is missing or null. toJson writes every field in a fixed order,
 * using adapters fetched from Moshi once per instance.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PhpStoryInteractionRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpStoryInteractionRequest>() {
    /**
     * Key order here sets the index that selectName returns: "story_id" gives 1, and any unlisted
     * key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("action", "story_id", "user_id",
        "reaction", "reply_text", "expires_in_hours")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "action")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "storyId")

    /**
     * Used for both reaction and reply_text.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "reaction")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "expiresInHours")

    override fun toString(): String = "GeneratedJsonAdapter(PhpStoryInteractionRequest)"

    override fun fromJson(reader: JsonReader): PhpStoryInteractionRequest {
        // Locals start as null so that a missing required key can be detected after the loop,
        // while omitted optional keys simply stay null.
        var action: String? = null
        var storyId: Long? = null
        var userId: String? = null
        var reaction: String? = null
        var replyText: String? = null
        var expiresInHours: Int? = null
        reader.beginObject()
        // Duplicate keys are not rejected; a later value overwrites an earlier one.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a required string throws here right away, instead of
                // waiting for the missing-key check below.
                0 -> action = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("action",
                    "action", reader)
                1 -> storyId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("storyId",
                    "story_id", reader)
                2 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                    "user_id", reader)
                3 -> reaction = nullableStringAdapter.fromJson(reader)
                4 -> replyText = nullableStringAdapter.fromJson(reader)
                5 -> expiresInHours = nullableIntAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Required keys that never appeared throw via missingProperty. For example,
        // {"action":"react","user_id":"u1"} fails on storyId, while omitted reaction, reply_text
        // and expires_in_hours become null.
        return PhpStoryInteractionRequest(
            action = action ?: throw Util.missingProperty("action", "action", reader),
            storyId = storyId ?: throw Util.missingProperty("storyId", "story_id", reader),
            userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
            reaction = reaction,
            replyText = replyText,
            expiresInHours = expiresInHours,
        )
    }

    override fun toJson(writer: JsonWriter, value: PhpStoryInteractionRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All six names are written on every call in the same order. Whether null optional fields
        // actually appear in the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("action")
        stringAdapter.toJson(writer, value.action)
        writer.name("story_id")
        longAdapter.toJson(writer, value.storyId)
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("reaction")
        nullableStringAdapter.toJson(writer, value.reaction)
        writer.name("reply_text")
        nullableStringAdapter.toJson(writer, value.replyText)
        writer.name("expires_in_hours")
        nullableIntAdapter.toJson(writer, value.expiresInHours)
        writer.endObject()
    }
}
