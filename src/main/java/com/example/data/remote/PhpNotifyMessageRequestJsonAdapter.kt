package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * With no defaults there is no mask or reflective constructor, so every successful read uses the
 * direct constructor call.
 */
class PhpNotifyMessageRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhpNotifyMessageRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sender_id", "receiver_id",
      "message_id", "conversation_id", "message_type")

  /**
   * This one adapter serves all three String fields, and longAdapter serves both ids.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "senderId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "messageId")

  /**
   * Capacity 45 is 21 + 23 + 1 characters.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("PhpNotifyMessageRequest").append(')') }

  override fun fromJson(reader: JsonReader): PhpNotifyMessageRequest {
    var result0: String? = null
    var result1: String? = null
    var result2: Long? = null
    var result3: Long? = null
    var result4: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          result0 = stringAdapter.fromJson(reader)
          if (result0 == null) {
              // An explicit null fails here with unexpectedNull, while an absent key fails after
              // the loop with missingProperty.
              throw Util.unexpectedNull("senderId", "sender_id", reader)
          }
        }
        1 -> {
          result1 = stringAdapter.fromJson(reader)
          if (result1 == null) {
              throw Util.unexpectedNull("receiverId", "receiver_id", reader)
          }
        }
        2 -> {
          result2 = longAdapter.fromJson(reader)
          if (result2 == null) {
              throw Util.unexpectedNull("messageId", "message_id", reader)
          }
        }
        3 -> {
          result3 = longAdapter.fromJson(reader)
          if (result3 == null) {
              throw Util.unexpectedNull("conversationId", "conversation_id", reader)
          }
        }
        4 -> {
          result4 = stringAdapter.fromJson(reader)
          if (result4 == null) {
              throw Util.unexpectedNull("messageType", "message_type", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked in parameter order, so when several keys are missing the first one in
    // this list is reported.
    return PhpNotifyMessageRequest(
        senderId = result0 ?: throw Util.missingProperty("senderId", "sender_id", reader),
        receiverId = result1 ?: throw Util.missingProperty("receiverId", "receiver_id", reader),
        messageId = result2 ?: throw Util.missingProperty("messageId", "message_id", reader),
        conversationId = result3 ?: throw Util.missingProperty("conversationId",
            "conversation_id", reader),
        messageType = result4 ?: throw Util.missingProperty("messageType", "message_type", reader)
        )
  }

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
