/*
 * Converts PhpPresenceDto to and from a JSON object with Moshi. fromJson collects each known key
 * into a local variable and clears a mask bit for every defaulted key it reads. When all five
 * defaulted keys appear, it calls the normal constructor. Otherwise it passes the mask to Kotlin's
 * default-argument constructor, which it finds by reflection once and keeps in constructorRef.
 * toJson always writes all six keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpPresenceDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpPresenceDto>() {
    /**
     * Index order here must match the when branches below, since selectName returns the position
     * of the matched name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id", "activity",
            "is_online", "last_seen", "show_online", "show_last_seen")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "userId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "isOnline")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "lastSeen")

    @Volatile
    private var constructorRef: Constructor<PhpPresenceDto>? = null

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("PhpPresenceDto").append(')')
        }

    override fun fromJson(reader: JsonReader): PhpPresenceDto {
        var userId: String? = null
        var activity: String? = null
        // The Boolean locals start as false rather than null, because on the reflective path they
        // are unboxed into primitive boolean parameters even when the mask says their defaults
        // apply.
        var isOnline: Boolean? = false
        var lastSeen: String? = null
        var showOnline: Boolean? = false
        var showLastSeen: Boolean? = false
        // Bits 1 to 5 stand for activity, is_online, last_seen, show_online and show_last_seen;
        // user_id at bit 0 has no default, so its bit is never cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unrecognised key and its value are skipped, so unknown fields are
                    // ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for user_id or for any non-null field throws, and a repeated key
                // keeps only its last value.
                0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                    "user_id", reader)
                1 -> {
                    activity = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activity",
                    "activity", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    isOnline = booleanAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("isOnline", "is_online", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // An explicit null clears the bit just like a string does, leaving lastSeen
                    // null.
                    lastSeen = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    showOnline = booleanAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("showOnline", "show_online", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    showLastSeen = booleanAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("showLastSeen", "show_last_seen", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffc1 is -1 with bits 1 to 5 cleared, so every defaulted key was read; a payload
        // missing only show_online leaves mask0 at 0xffffffd1 and takes the reflective branch,
        // where show_online becomes true.
        if (mask0 == 0xffffffc1.toInt()) {
            return PhpPresenceDto(
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                activity = activity!!,
                isOnline = isOnline!!,
                lastSeen = lastSeen,
                showOnline = showOnline!!,
                showLastSeen = showLastSeen!!
            )
        } else {
            // Parameter types must match the constructor exactly, with primitive booleans plus the
            // mask Int and marker at the end.
            val localConstructor = constructorRef ?:
                PhpPresenceDto::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Boolean::class.javaPrimitiveType, String::class.java,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            // Only user_id is checked here; every other value is either real or ignored, because
            // its mask bit selects the default.
            return localConstructor.newInstance(
                userId ?: throw Util.missingProperty("userId", "user_id", reader), 
                activity, 
                isOnline, 
                lastSeen, 
                showOnline, 
                showLastSeen, 
                mask0, 
                null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PhpPresenceDto?) {
        // Passing null throws; nullSafe() is the wrapper that writes JSON null instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("activity")
        stringAdapter.toJson(writer, value_.activity)
        writer.name("is_online")
        booleanAdapter.toJson(writer, value_.isOnline)
        writer.name("last_seen")
        nullableStringAdapter.toJson(writer, value_.lastSeen)
        writer.name("show_online")
        booleanAdapter.toJson(writer, value_.showOnline)
        writer.name("show_last_seen")
        booleanAdapter.toJson(writer, value_.showLastSeen)
        writer.endObject()
    }
}
