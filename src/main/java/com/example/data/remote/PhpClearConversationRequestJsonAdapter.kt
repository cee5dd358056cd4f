/*
 * Reads and writes a two-key JSON object as a PhpClearConversationRequest, using one String
 * adapter for both keys. Both keys are required and non-null: a JSON null fails at its key, and a
 * missing key fails after the object is closed. Unknown keys are skipped.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

// JsonAdapter for com.example.data.remote.PhpClearConversationRequest
class PhpClearConversationRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<PhpClearConversationRequest>() {

    /**
     * The capacity of 49 equals the length of the returned text.
     */
    override fun toString(): String =
        buildString(49) {
            append("GeneratedJsonAdapter(").append("PhpClearConversationRequest").append(')')
        }

    /**
     * Key positions here are the branch numbers in fromJson, so both must stay in the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id", "peer_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "userId")

    override fun fromJson(reader: JsonReader): PhpClearConversationRequest {
        var userId: String? = null
        var peerId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    userId = stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw Util.unexpectedNull("userId", "user_id", reader)
                    }
                }
                1 -> {
                    peerId = stringAdapter.fromJson(reader)
                    if (peerId == null) {
                        throw Util.unexpectedNull("peerId", "peer_id", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Each elvis throw names both the Kotlin property and its JSON key, so a body without
        // peer_id reports peerId as missing.
        return PhpClearConversationRequest(
            userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
            peerId = peerId ?: throw Util.missingProperty("peerId", "peer_id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PhpClearConversationRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are always written as user_id and then peer_id, whatever order the input had.
        writer.beginObject()
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("peer_id")
        stringAdapter.toJson(writer, value_.peerId)
        writer.endObject()
    }
}
