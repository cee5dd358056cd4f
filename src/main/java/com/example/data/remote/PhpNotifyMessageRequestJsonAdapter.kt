/*
 * Converts PhpNotifyMessageRequest to and from a JSON object with five required keys. Two shared
 * adapters handle the types: one for String and one for Long. Because no field has a default,
 * fromJson needs no mask or reflection. It fills five nullable locals, skips unknown keys, and
 * then calls the constructor once, throwing if any key was absent. toJson writes the same five
 * keys in the same order as options.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PhpNotifyMessageRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhpNotifyMessageRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sender_id", "receiver_id",
      "message_id", "conversation_id", "message_type")

  /**
   * Shared by sender_id, receiver_id and message_type, just as longAdapter serves both message_id
   * and conversation_id.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "senderId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "messageId")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("PhpNotifyMessageRequest").append(')') }

  /**
   * A key repeated in the input is simply reassigned, so the last occurrence wins.
   */
  override fun fromJson(reader: JsonReader): PhpNotifyMessageRequest {
    var senderId: String? = null
    var receiverId: String? = null
    var messageId: Long? = null
    var conversationId: Long? = null
    var messageType: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null fails here at once with unexpectedNull, while an absent key is only detected
        // after endObject through missingProperty, so the two cases raise different errors.
        0 -> {
          senderId = stringAdapter.fromJson(reader)
          if (senderId == null) {
              throw Util.unexpectedNull("senderId", "sender_id", reader)
          }
        }
        1 -> {
          receiverId = stringAdapter.fromJson(reader)
          if (receiverId == null) {
              throw Util.unexpectedNull("receiverId", "receiver_id", reader)
          }
        }
        2 -> {
          messageId = longAdapter.fromJson(reader)
          if (messageId == null) {
              throw Util.unexpectedNull("messageId", "message_id", reader)
          }
        }
        3 -> {
          conversationId = longAdapter.fromJson(reader)
          if (conversationId == null) {
              throw Util.unexpectedNull("conversationId", "conversation_id", reader)
          }
        }
        4 -> {
          messageType = stringAdapter.fromJson(reader)
          if (messageType == null) {
              throw Util.unexpectedNull("messageType", "message_type", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value lets extra server fields pass without failing the
          // decode.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in argument order, so if several keys are missing, the first one reported is
    // the earliest in this list, for example senderId before messageType.
    return PhpNotifyMessageRequest(
        senderId = senderId ?: throw Util.missingProperty("senderId", "sender_id", reader),
        receiverId = receiverId ?: throw Util.missingProperty("receiverId", "receiver_id", reader),
        messageId = messageId ?: throw Util.missingProperty("messageId", "message_id", reader),
        conversationId = conversationId ?: throw Util.missingProperty("conversationId",
            "conversation_id", reader),
        messageType = messageType ?: throw Util.missingProperty("messageType", "message_type", reader)
        )
  }

  /**
   * Writes all five keys; a null request is rejected unless the adapter is wrapped with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: PhpNotifyMessageRequest?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sender_id")
    stringAdapter.toJson(writer, value_.senderId)
    writer.name("receiver_id")
    stringAdapter.toJson(writer, value_.receiverId)
    writer.name("message_id")
    longAdapter.toJson(writer, value_.messageId)
    writer.name("conversation_id")
    longAdapter.toJson(writer, value_.conversationId)
    writer.name("message_type")
    stringAdapter.toJson(writer, value_.messageType)
    writer.endObject()
  }
}
