/*
 * Converts PhpCallActionRequest to and from a snake_case JSON object using Moshi's streaming API.
 * call_id, user_id and status must be present and non-null. duration_seconds may be absent, null
 * or an integer. fromJson uses a bit mask to tell an absent key, which takes the declared default
 * of 0, from an explicit null, which is kept. toJson writes all four keys.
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
class PhpCallActionRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpCallActionRequest>() {
    /**
     * Positions 0 to 3 are the case numbers selectName returns in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("call_id", "user_id", "status", "duration_seconds")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "callId")

    /**
     * The boxed Integer type lets a JSON null decode to null rather than fail.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "durationSeconds")

    @Volatile
    private var constructorRef: Constructor<PhpCallActionRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PhpCallActionRequest)"

    override fun fromJson(reader: JsonReader): PhpCallActionRequest {
        var callId: String? = null
        var userId: String? = null
        var status: String? = null
        var durationSeconds: Int? = null
        // Bit 3 stands for durationSeconds, the fourth constructor parameter, and stays set until
        // its key is read.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    callId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callId", "call_id", reader)
                }
                1 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                }
                2 -> {
                    status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                }
                3 -> {
                    // The bit is cleared even when the value is null, which is what separates an
                    // explicit null from an absent key.
                    durationSeconds = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -9 is 0xfffffff7, meaning duration_seconds was present. For example, "duration_seconds":
        // null yields durationSeconds = null, not 0.
        if (mask == -9) {
            return PhpCallActionRequest(
                callId = callId ?: throw Util.missingProperty("callId", "call_id", reader),
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                durationSeconds = durationSeconds
            )
        } else {
            // This branch is reached only when duration_seconds was absent. The mask is still -1
            // with bit 3 set, so the defaults-aware constructor swaps the null passed for 0.
            @Suppress("LocalVariableName")
            val localConstructorRef = constructorRef ?:
                PhpCallActionRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also<Constructor<PhpCallActionRequest>> {
                    constructorRef = it
                }
            // A missing required string still throws here, before the reflective call is made.
            return localConstructorRef.newInstance(callId ?: throw Util.missingProperty("callId", "call_id", reader),
                userId ?: throw Util.missingProperty("userId", "user_id", reader),
                status ?: throw Util.missingProperty("status", "status", reader),
                durationSeconds,
                mask,
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value: PhpCallActionRequest?) {
        // Writing null is rejected; callers must wrap this adapter with nullSafe() to allow it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("call_id")
        stringAdapter.toJson(writer, value.callId)
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("duration_seconds")
        // A null duration is passed to the nullable adapter instead of being skipped by this
        // method.
        nullableIntAdapter.toJson(writer, value.durationSeconds)
        writer.endObject()
    }
}
