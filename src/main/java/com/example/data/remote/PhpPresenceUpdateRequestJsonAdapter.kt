/*
 * Converts PhpPresenceUpdateRequest to and from a JSON object with Moshi's streaming reader and
 * writer. Decoding matches each key against the options table, reads its value with the string,
 * nullable-string or boolean adapter, and clears a bit in a mask for each property that has a
 * default. When every defaulted property was present, the constructor is called directly.
 * Otherwise the reflectively found Kotlin defaults constructor receives the mask and fills in the
 * rest. Encoding writes all five keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpPresenceUpdateRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<PhpPresenceUpdateRequest>() {
    /**
     * Key order here fixes the indices selectName returns, so the numbered branches in fromJson
     * must follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "user_id",
        "peer_id",
        "activity",
        "online_enabled",
        "last_seen_enabled"
    )
    
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            kotlin.collections.emptySet(), "userId")
    
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, kotlin.collections.emptySet(), "peerId")
    
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            kotlin.collections.emptySet(), "onlineEnabled")
    
    /**
     * The defaults constructor is looked up on the first decode that needs it, and later decodes
     * reuse it; volatile makes a reference stored by one thread visible to others.
     */
    @kotlin.jvm.Volatile
    private var constructorRef: Constructor<PhpPresenceUpdateRequest>? = null
    
    override fun toString(): String = buildString(46) {
            append("GeneratedJsonAdapter(").append("PhpPresenceUpdateRequest").append(')') }
    
    override fun fromJson(reader: JsonReader): PhpPresenceUpdateRequest {
        // A set bit n means parameter n still needs its default; bit 0 (userId) is never cleared
        // because userId has no default and is checked separately.
        var mask0 = -1
        
        var userId: String? = null
        var peerId: String? = null
        var activity: String? = null
        // These false placeholders reach the defaults constructor only while their bit is still
        // set, and in that case the default replaces them.
        var onlineEnabled: Boolean? = false
        var lastSeenEnabled: Boolean? = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // user_id
                    val value = stringAdapter.fromJson(reader)
                    if (value == null) {
                        // An explicit null for user_id is rejected here; an absent key is caught
                        // only after the loop, when the object is built.
                        throw Util.unexpectedNull("userId", "user_id", reader)
                    }
                    userId = value
                }
                1 -> {
                    // peer_id
                    peerId = nullableStringAdapter.fromJson(reader)
                    // A JSON null is accepted for peer_id and still clears the bit, so the decoded
                    // value is passed on instead of the default.
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    // activity
                    val value = stringAdapter.fromJson(reader)
                    if (value == null) {
                        throw Util.unexpectedNull("activity", "activity", reader)
                    }
                    activity = value
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    // online_enabled
                    val value = booleanAdapter.fromJson(reader)
                    if (value == null) {
                        throw Util.unexpectedNull("onlineEnabled", "online_enabled", reader)
                    }
                    onlineEnabled = value
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    // last_seen_enabled
                    val value = booleanAdapter.fromJson(reader)
                    if (value == null) {
                        throw Util.unexpectedNull("lastSeenEnabled", "last_seen_enabled", reader)
                    }
                    lastSeenEnabled = value
                    mask0 = mask0 and 0x00000010.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFE1 is -1 with bits 1 to 4 cleared, so it means all four defaulted keys were
        // read. For example, a body with only user_id and activity leaves mask0 at 0xFFFFFFFB, so
        // the else branch runs and peerId, onlineEnabled and lastSeenEnabled take their defaults.
        if (mask0 == 0xFFFFFFE1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return PhpPresenceUpdateRequest(
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                activity = activity!!,
                onlineEnabled = onlineEnabled!!,
                lastSeenEnabled = lastSeenEnabled!!,
                peerId = peerId
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?: PhpPresenceUpdateRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Arguments follow the declared parameter order, then the mask and a null marker slot
            // that the synthetic constructor expects; userId is still required on this path.
            return localConstructor.newInstance(
                userId ?: throw Util.missingProperty("userId", "user_id", reader),
                peerId,
                activity,
                onlineEnabled,
                lastSeenEnabled,
                mask0,
                null
            )
        }
    }
    
    override fun toJson(writer: JsonWriter, value_: PhpPresenceUpdateRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Every key is emitted on each call, in the same order as the options table.
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("peer_id")
        nullableStringAdapter.toJson(writer, value_.peerId)
        writer.name("activity")
        stringAdapter.toJson(writer, value_.activity)
        writer.name("online_enabled")
        booleanAdapter.toJson(writer, value_.onlineEnabled)
        writer.name("last_seen_enabled")
        booleanAdapter.toJson(writer, value_.lastSeenEnabled)
        writer.endObject()
    }
}
