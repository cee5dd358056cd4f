/*
 * Converts PhpWebRtcSignalData to and from JSON for Moshi. fromJson requires call_id and tracks in
 * a bit mask which of the five defaulted fields were present. It then chooses between the plain
 * constructor and the reflective default-argument constructor, so absent fields take the defaults
 * declared in PhpWebRtcSignalData. toJson writes all six keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpWebRtcSignalDataJsonAdapter(moshi: Moshi) : JsonAdapter<PhpWebRtcSignalData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("call_id", "status",
        "sdp_offer", "sdp_answer", "caller_ice", "receiver_ice")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "callId")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "sdpOffer")

    /**
     * This is cached after the first lookup, so reflection normally runs once per adapter
     * instance.
     */
    @Volatile
    private var constructorRef: Constructor<PhpWebRtcSignalData>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("PhpWebRtcSignalData").append(')')
    }

    override fun fromJson(reader: JsonReader): PhpWebRtcSignalData {
        var callId: String? = null
        var status: String? = null
        var sdpOffer: String? = null
        var sdpAnswer: String? = null
        var callerIce: String? = null
        var receiverIce: String? = null
        // Bits 1 to 5 track status, sdpOffer, sdpAnswer, callerIce and receiverIce in that order;
        // bit 0 for callId is never cleared because callId has no default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    callId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("callId", "call_id", reader)
                }
                1 -> {
                    // status is non-nullable with a default, so an explicit null throws here
                    // rather than falling back to RINGING.
                    status = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("status", "status", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // Unlike status, an explicit null here clears the bit and yields null, which
                    // equals the default anyway.
                    sdpOffer = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    sdpAnswer = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    callerIce = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    receiverIce = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                -1 -> {
                    // Unknown keys are consumed whole, so the loop resumes at the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffc1 is -1 with bits 1 to 5 cleared, meaning all five defaulted keys were present.
        // Example: a body with only call_id and status clears just bit 1, giving 0xfffffffd, so
        // the reflective path runs and the four SDP and ICE fields default to null.
        if (mask0 == 0xffffffc1.toInt()) {
            // status!! cannot fail here, because bit 1 is cleared only after a non-null status was
            // stored.
            return PhpWebRtcSignalData(
                callId = callId ?: throw Util.missingProperty("callId", "call_id", reader),
                status = status!!,
                sdpOffer = sdpOffer,
                sdpAnswer = sdpAnswer,
                callerIce = callerIce,
                receiverIce = receiverIce
            )
        } else {
            // Six strings, then the int mask and the marker, match Kotlin's default-argument
            // constructor for the six properties.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    PhpWebRtcSignalData::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    ).also { this.constructorRef = it }
                // With only call_id present, mask0 stays -1 and status is passed as null; because
                // bit 1 is set, the constructor uses RINGING instead.
                return localConstructor.newInstance(
                    callId ?: throw Util.missingProperty("callId", "call_id", reader),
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

    /**
     * A null value throws; nullable SDP and ICE fields are still written with their keys, and
     * whether a null value appears is left to the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: PhpWebRtcSignalData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("call_id")
        stringAdapter.toJson(writer, value.callId)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("sdp_offer")
        nullableStringAdapter.toJson(writer, value.sdpOffer)
        writer.name("sdp_answer")
        nullableStringAdapter.toJson(writer, value.sdpAnswer)
        writer.name("caller_ice")
        nullableStringAdapter.toJson(writer, value.callerIce)
        writer.name("receiver_ice")
        nullableStringAdapter.toJson(writer, value.receiverIce)
        writer.endObject()
    }
}
