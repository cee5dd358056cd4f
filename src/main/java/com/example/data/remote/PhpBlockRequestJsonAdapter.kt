/*
 * Reads and writes PhpBlockRequest as a snake_case JSON object with Moshi's streaming reader and
 * writer. fromJson collects the four ids. It records in a bit mask which of the two defaulted ids
 * were present. It then calls either the primary constructor or a cached reflective constructor
 * that fills the missing ids from userId and targetUserId.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress(
    "DEPRECATION",
    "UNCHECKED_CAST",
    "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
)
class PhpBlockRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpBlockRequest>() {
    /**
     * Each name's position is the case number that selectName returns below, so reordering these
     * names would route values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id", "target_user_id", "blocker_id", "blocked_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")

    @Volatile
    private var constructorRef: Constructor<PhpBlockRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PhpBlockRequest)"

    override fun fromJson(reader: JsonReader): PhpBlockRequest {
        var userId: String? = null
        var targetUserId: String? = null
        var blockerId: String? = null
        var blockedId: String? = null
        // All bits start set. Bits 2 and 3 match the constructor positions of blockerId and
        // blockedId and are cleared when that key is read, so a bit still set means the default is
        // used.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for any of the ids throws instead of leaving the field unset.
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                }
                1 -> {
                    targetUserId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("targetUserId", "target_user_id", reader)
                }
                2 -> {
                    blockerId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("blockerId", "blocker_id", reader)
                    mask = mask and 0x04.inv()
                }
                3 -> {
                    blockedId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("blockedId", "blocked_id", reader)
                    mask = mask and 0x08.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff3 is -1 with bits 2 and 3 cleared, meaning both defaulted ids were read, so the
        // `!!` below cannot fail.
        if (mask == 0xfffffff3.toInt()) {
            return PhpBlockRequest(
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                targetUserId = targetUserId ?: throw Util.missingProperty("targetUserId", "target_user_id", reader),
                blockerId = blockerId!!,
                blockedId = blockedId!!
            )
        } else {
            // For example, if only blocker_id is present the mask is 0xfffffffb; bit 3 stays set,
            // so the constructor ignores the null blockedId and uses targetUserId.
            @Suppress("LocalVariableName")
            val localConstructorRef = constructorRef ?:
                PhpBlockRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also<Constructor<PhpBlockRequest>> {
                    constructorRef = it
                }
            return localConstructorRef.newInstance(userId ?: throw Util.missingProperty("userId", "user_id", reader),
                targetUserId ?: throw Util.missingProperty("targetUserId", "target_user_id", reader),
                blockerId,
                blockedId,
                mask,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value: PhpBlockRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All four keys are written, so reading this output back takes the direct-constructor
        // path.
        writer.beginObject()
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("target_user_id")
        stringAdapter.toJson(writer, value.targetUserId)
        writer.name("blocker_id")
        stringAdapter.toJson(writer, value.blockerId)
        writer.name("blocked_id")
        stringAdapter.toJson(writer, value.blockedId)
        writer.endObject()
    }
}
