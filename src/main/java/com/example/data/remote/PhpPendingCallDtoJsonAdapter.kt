/*
 * Converts PhpPendingCallDto to and from a JSON object with Moshi. fromJson reads keys in any
 * order into local variables and records in a bit mask which keys with defaults appeared. It then
 * builds the object with the plain constructor, or with Kotlin's default-argument constructor when
 * a defaulted key was missing. That constructor is found by reflection and cached in
 * constructorRef. toJson writes all seven keys in a fixed order. The options list and the two
 * string adapters are created once and reused by every call.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpPendingCallDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpPendingCallDto>() {
    /**
     * The position of each name here is the number selectName returns, so the when branches in
     * fromJson must follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("call_id",
            "caller_id", "caller_name", "caller_avatar", "caller_username", "call_type",
            "status")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "callId")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "callerAvatar")

    @Volatile
    private var constructorRef: Constructor<PhpPendingCallDto>? = null

    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("PhpPendingCallDto").append(')')
        }

    override fun fromJson(reader: JsonReader): PhpPendingCallDto {
        var callId: String? = null
        var callerId: String? = null
        var callerName: String? = null
        var callerAvatar: String? = null
        var callerUsername: String? = null
        var callType: String? = null
        var status: String? = null
        // With all bits set, every defaulted parameter keeps its default; bits 3 to 6
        // (caller_avatar, caller_username, call_type, status) are cleared as each key is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra JSON fields do
                    // not make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for a required key throws; if a key repeats, the later value
                // overwrites the earlier one.
                0 -> callId = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("callId", "call_id", reader)
                1 -> callerId = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("callerId", "caller_id", reader)
                2 -> callerName = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("callerName", "caller_name", reader)
                3 -> {
                    // An explicit JSON null still clears the bit, so the field becomes null rather
                    // than the default empty string.
                    callerAvatar = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    callerUsername = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    callType = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("callType", "call_type", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    status = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("status", "status", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffff87 is -1 with bits 3 to 6 cleared, meaning all four defaulted keys were present,
        // so the !! calls cannot fail; if only caller_avatar is missing, mask0 is 0xffffff8f and
        // the else branch runs.
        if (mask0 == 0xffffff87.toInt()) {
            return PhpPendingCallDto(
                callId = callId ?: throw Util.missingProperty("callId", "call_id", reader),
                callerId = callerId ?: throw Util.missingProperty("callerId", "caller_id", reader),
                callerName = callerName ?: throw Util.missingProperty("callerName", "caller_name", reader),
                callerAvatar = callerAvatar,
                callerUsername = callerUsername,
                callType = callType!!,
                status = status!!
            )
        } else {
            // The trailing Int and marker parameters match Kotlin's default-argument constructor;
            // each set bit in the Int tells it to use the default for that parameter position.
            val localConstructor = constructorRef ?:
                PhpPendingCallDto::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        constructorRef = it }
            // Nulls passed for defaulted fields are ignored because their bits are still set; a
            // missing required key throws here before construction.
            return localConstructor.newInstance(
                callId ?: throw Util.missingProperty("callId", "call_id", reader), 
                callerId ?: throw Util.missingProperty("callerId", "caller_id", reader), 
                callerName ?: throw Util.missingProperty("callerName", "caller_name", reader), 
                callerAvatar, 
                callerUsername, 
                callType, 
                status, 
                mask0, 
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PhpPendingCallDto?) {
        // Null input is rejected here; callers that need nulls wrap this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("call_id")
        stringAdapter.toJson(writer, value_.callId)
        writer.name("caller_id")
        stringAdapter.toJson(writer, value_.callerId)
        writer.name("caller_name")
        stringAdapter.toJson(writer, value_.callerName)
        writer.name("caller_avatar")
        nullableStringAdapter.toJson(writer, value_.callerAvatar)
        writer.name("caller_username")
        nullableStringAdapter.toJson(writer, value_.callerUsername)
        writer.name("call_type")
        stringAdapter.toJson(writer, value_.callType)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.endObject()
    }
}
