/*
 * Reads and writes the one-field request body with key user_id as PhpUserIdRequest for Moshi; it
 * requires a non-null string and ignores all other keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PhpUserIdRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PhpUserIdRequest>() {
    /**
     * With a single name, selectName returns 0 for user_id and -1 for anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "userId")

    /**
     * 38 is exactly the length of the built string.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("PhpUserIdRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): PhpUserIdRequest {
        var userId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null throws here straight away; a duplicate key replaces the earlier
                    // value.
                    userId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("userId", "user_id", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With no defaulted fields there is no mask or reflective constructor; a body without
        // user_id is caught here as a missing property.
        return PhpUserIdRequest(
            userId = userId ?: throw Util.missingProperty("userId", "user_id", reader)
        )
    }

    /**
     * A null value throws; otherwise the output always holds exactly the one key.
     */
    override fun toJson(writer: JsonWriter, value: PhpUserIdRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.endObject()
    }
}
