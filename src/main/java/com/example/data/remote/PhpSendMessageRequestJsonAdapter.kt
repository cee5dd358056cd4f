/*
 * Converts PhpSendMessageRequest to and from a snake_case JSON object for Moshi. fromJson matches
 * each key by its position in options, reads it with one of three delegate adapters, and clears a
 * bit in mask0 for each optional property it sees. If every optional property appeared, it calls
 * the plain constructor. Otherwise it calls Kotlin's synthetic defaults constructor, which is
 * cached in constructorRef. The first four keys are required. toJson writes all keys in the same
 * order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpSendMessageRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpSendMessageRequest>() {
  /**
   * Key order fixes the index that selectName returns, from sender_id at 0 to reply_to_message_id
   * at 10. The when branches and the mask bits depend on these indices, so moving a key means
   * renumbering both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sender_id",
      "receiver_id",
      "client_message_id",
      "message_type",
      "encrypted_payload",
      "media_url",
      "media_mime",
      "media_size",
      "encryption_version",
      "nonce",
      "reply_to_message_id")

  /**
   * One adapter serves every String property that must not be null: sender_id through
   * message_type, plus encryption_version.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "senderId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "encryptedPayload")

  /**
   * Uses the boxed Long type so that media_size and reply_to_message_id can be read as JSON null.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "mediaSize")

  /**
   * Set after the first reflective lookup. Concurrent first calls may each do the lookup and store
   * an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<PhpSendMessageRequest>? = null

  /**
   * 43 is the exact length: 21 characters of GeneratedJsonAdapter(, then 21 of
   * PhpSendMessageRequest, then the closing parenthesis.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("PhpSendMessageRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): PhpSendMessageRequest {
      var senderId: String? = null
      var receiverId: String? = null
      var clientMessageId: String? = null
      var messageType: String? = null
      var encryptedPayload: String? = null
      var mediaUrl: String? = null
      var mediaMime: String? = null
      var mediaSize: Long? = null
      var encryptionVersion: String? = null
      var nonce: String? = null
      var replyToMessageId: Long? = null
      // Starts with all bits set. Reading key n clears bit n for the optional keys 4 to 10, so a
      // bit still set means that key was absent. A duplicate key clears the same bit again and
      // keeps the last value.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  // An explicit JSON null fails here with unexpectedNull. An absent key is caught
                  // only after the loop, by missingProperty.
                  senderId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("senderId",
                      "sender_id", reader)
              }
              1 -> {
                  receiverId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("receiverId",
                      "receiver_id", reader)
              }
              2 -> {
                  clientMessageId = stringAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("clientMessageId", "client_message_id", reader)
              }
              3 -> {
                  messageType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageType",
                      "message_type", reader)
              }
              4 -> {
                  // An explicit null counts as present: the bit is cleared, and the constructor
                  // gets null instead of the default.
                  encryptedPayload = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000010.inv()
              }
              5 -> {
                  mediaUrl = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000020.inv()
              }
              6 -> {
                  mediaMime = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000040.inv()
              }
              7 -> {
                  mediaSize = nullableLongAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000080.inv()
              }
              8 -> {
                  // encryption_version may be omitted but not sent as null.
                  encryptionVersion = stringAdapter.fromJson(reader) ?:
                          throw Util.unexpectedNull("encryptionVersion", "encryption_version", reader)
                  mask0 = mask0 and 0x00000100.inv()
              }
              9 -> {
                  nonce = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000200.inv()
              }
              10 -> {
                  replyToMessageId = nullableLongAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000400.inv()
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  // selectName returned -1 without consuming the name. Skipping both the name and
                  // its value, however nested, leaves the reader on the next key.
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // 0xfffff80f is -1 with bits 4 to 10 cleared, so it matches only when all seven optional
      // keys appeared. Omitting nonce and reply_to_message_id leaves bits 9 and 10 set, giving
      // 0xfffffe0f and the reflective branch. The cast of encryptionVersion holds because bit 8 is
      // cleared only after a non-null read.
      if (mask0 == 0xfffff80f.toInt()) {
          // All parameters with defaults are set, invoke the constructor directly
          return PhpSendMessageRequest(
              senderId = senderId ?: throw Util.missingProperty("senderId", "sender_id", reader),
              receiverId = receiverId ?: throw Util.missingProperty("receiverId", "receiver_id",
                  reader),
              clientMessageId = clientMessageId ?:
                  throw Util.missingProperty("clientMessageId", "client_message_id", reader),
              messageType = messageType ?: throw Util.missingProperty("messageType", "message_type",
                  reader),
              encryptedPayload = encryptedPayload,
              mediaUrl = mediaUrl,
              mediaMime = mediaMime,
              mediaSize = mediaSize,
              encryptionVersion = encryptionVersion as String,
              nonce = nonce,
              replyToMessageId = replyToMessageId
          )
      } else {
          // Reflectively invoke the synthetic defaults constructor
          @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<PhpSendMessageRequest> =
              this.constructorRef ?: PhpSendMessageRequest::class.java.getDeclaredConstructor(
              String::class.java, String::class.java, String::class.java, String::class.java,
              String::class.java, String::class.java, String::class.java, Long::class.javaObjectType,
              String::class.java, String::class.java, Long::class.javaObjectType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                  // The lookup lists the eleven property types, then the Int mask and the marker
                  // that the synthetic constructor appends.
                  this.constructorRef = it
              }
          // Wherever a mask bit is still set, the constructor uses that property's default and
          // ignores the null passed for it. The trailing null fills the marker parameter.
          return localConstructor.newInstance(
              senderId ?: throw Util.missingProperty("senderId", "sender_id", reader),
              receiverId ?: throw Util.missingProperty("receiverId", "receiver_id", reader),
              clientMessageId ?:
                  throw Util.missingProperty("clientMessageId", "client_message_id", reader),
              messageType ?: throw Util.missingProperty("messageType", "message_type", reader),
              encryptedPayload,
              mediaUrl,
              mediaMime,
              mediaSize,
              encryptionVersion,
              nonce,
              replyToMessageId,
              mask0,
              null
          )
      }
  }

  /**
   * Writes all eleven keys in options order. Whether a null value is emitted or dropped follows
   * the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: PhpSendMessageRequest?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("sender_id")
      stringAdapter.toJson(writer, value_.senderId)
      writer.name("receiver_id")
      stringAdapter.toJson(writer, value_.receiverId)
      writer.name("client_message_id")
      stringAdapter.toJson(writer, value_.clientMessageId)
      writer.name("message_type")
      stringAdapter.toJson(writer, value_.messageType)
      writer.name("encrypted_payload")
      nullableStringAdapter.toJson(writer, value_.encryptedPayload)
      writer.name("media_url")
      nullableStringAdapter.toJson(writer, value_.mediaUrl)
      writer.name("media_mime")
      nullableStringAdapter.toJson(writer, value_.mediaMime)
      writer.name("media_size")
      nullableLongAdapter.toJson(writer, value_.mediaSize)
      writer.name("encryption_version")
      stringAdapter.toJson(writer, value_.encryptionVersion)
      writer.name("nonce")
      nullableStringAdapter.toJson(writer, value_.nonce)
      writer.name("reply_to_message_id")
      nullableLongAdapter.toJson(writer, value_.replyToMessageId)
      writer.endObject()
  }
}
