/*
 * Converts a JSON object to a PhpCallResponseData and back. fromJson reads each known key into a
 * local and clears a bit in a mask for each defaulted property it sees. It then calls the plain
 * constructor if all eight defaulted keys appeared. Otherwise it calls the Kotlin defaults
 * constructor, which it finds by reflection and caches in constructorRef. toJson writes all nine
 * keys in declaration order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

// JsonAdapter for com.example.data.remote.PhpCallResponseData
class PhpCallResponseDataJsonAdapter(moshi: Moshi) : JsonAdapter<PhpCallResponseData>() {

    /**
     * The capacity of 41 is the exact length of the returned text, including the class name and
     * both parentheses.
     */
    override fun toString(): String =
        buildString(41) {
            append("GeneratedJsonAdapter(").append("PhpCallResponseData").append(')')
        }

    /**
     * selectName returns the position of the matched key in this list, so this order must match
     * the branch numbers in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("call_id", "caller_name", "caller_avatar", "receiver_fcm_token", "status",
            "sdp_offer", "sdp_answer", "caller_ice", "receiver_ice")

    /**
     * One non-null adapter serves both callId and status.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "callId")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "callerName")

    @Volatile
    private var constructorRef: Constructor<PhpCallResponseData>? = null

    override fun fromJson(reader: JsonReader): PhpCallResponseData {
        var callId: String? = null
        var callerName: String? = null
        var callerAvatar: String? = null
        var receiverFcmToken: String? = null
        var status: String? = null
        var sdpOffer: String? = null
        var sdpAnswer: String? = null
        var callerIce: String? = null
        var receiverIce: String? = null
        // Bits 1 to 8 stand for the eight defaulted properties in declaration order, and bit 0
        // stands for callId. All bits start set, and reading a key clears its bit, so a bit still
        // set at the end means that property takes its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key occurs twice, the later value overwrites the earlier local.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their whole value, including nested
                    // objects.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    callId = stringAdapter.fromJson(reader)
                    // A call_id that is present but null fails here; a missing call_id fails only
                    // after endObject.
                    if (callId == null) {
                        throw Util.unexpectedNull("callId", "call_id", reader)
                    }
                }
                1 -> {
                    callerName = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value is JSON null, so an explicit null is
                    // kept rather than replaced by the "" default.
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    callerAvatar = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    receiverFcmToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    status = stringAdapter.fromJson(reader)
                    // If status is omitted it becomes "RINGING", but an explicit null is rejected.
                    if (status == null) {
                        throw Util.unexpectedNull("status", "status", reader)
                    }
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    sdpOffer = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    sdpAnswer = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    callerIce = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    receiverIce = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffe01 is the starting mask with bits 1 to 8 cleared, which happens only when every
        // defaulted key appeared. For example, if caller_avatar is missing, bit 2 stays set, mask0
        // is 0xfffffe05, and the reflective branch runs.
        if (mask0 == 0xfffffe01.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            if (callId == null) {
                throw Util.missingProperty("callId", "call_id", reader)
            } else {
                return PhpCallResponseData(
                    callId = callId,
                    callerName = callerName,
                    callerAvatar = callerAvatar,
                    receiverFcmToken = receiverFcmToken,
                    status = status as String,
                    sdpOffer = sdpOffer,
                    sdpAnswer = sdpAnswer,
                    callerIce = callerIce,
                    receiverIce = receiverIce
            	)
            }
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PhpCallResponseData> = this.constructorRef ?:
                PhpCallResponseData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            if (callId == null) {
                throw Util.missingProperty("callId", "call_id", reader)
            } else {
                // Parameters whose bits are still set take their declared defaults, so the null
                // locals passed for them, including status, are ignored; the trailing null fills
                // the marker parameter.
                return localConstructor.newInstance(
                    callId,
                    callerName,
                    callerAvatar,
                    receiverFcmToken,
                    status,
                    sdpOffer,
                    sdpAnswer,
                    callerIce,
                    receiverIce,
                    mask0,
                    null
                )
            }
        }
    }

    override fun toJson(writer: JsonWriter, value_: PhpCallResponseData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null properties go through nullValue, so whether their keys appear in the output depends
        // on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("call_id")
        stringAdapter.toJson(writer, value_.callId)
        writer.name("caller_name")
        nullableStringAdapter.toJson(writer, value_.callerName)
        writer.name("caller_avatar")
        nullableStringAdapter.toJson(writer, value_.callerAvatar)
        writer.name("receiver_fcm_token")
        nullableStringAdapter.toJson(writer, value_.receiverFcmToken)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("sdp_offer")
        nullableStringAdapter.toJson(writer, value_.sdpOffer)
        writer.name("sdp_answer")
        nullableStringAdapter.toJson(writer, value_.sdpAnswer)
        writer.name("caller_ice")
        nullableStringAdapter.toJson(writer, value_.callerIce)
        writer.name("receiver_ice")
        nullableStringAdapter.toJson(writer, value_.receiverIce)
        writer.endObject()
    }
}
