/*
 * Reads and writes PhpSimpleResponseData for Moshi as a JSON object with one optional status
 * string. fromJson scans the whole object, keeps the last status it sees and skips every other
 * name. toJson always writes the status name, passing the value through the same nullable String
 * adapter used for reading.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PhpSimpleResponseDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpSimpleResponseData>() {
    /**
     * Index 0 of this table is the status branch in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "status")

    /**
     * A capacity of 43 is the exact result length: 21 for the prefix, 21 for the type name, 1 for
     * the parenthesis.
     */
    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("PhpSimpleResponseData").append(')')
        }

    override fun fromJson(reader: JsonReader): PhpSimpleResponseData {
        var status: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null and an absent status both leave status null.
                0 -> status = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PhpSimpleResponseData(status = status)
    }

    override fun toJson(writer: JsonWriter, value: PhpSimpleResponseData?) {
        if (value == null) {
            // Rejects a null DTO here; wrapping the adapter with nullSafe lets callers write null
            // instead.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.endObject()
    }
}
