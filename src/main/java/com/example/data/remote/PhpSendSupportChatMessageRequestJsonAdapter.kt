/*
 * Converts PhpSendSupportChatMessageRequest to and from JSON under its @Json names. fromJson finds
 * each key by its index in options and rejects explicit nulls except for sender_user_id. For each
 * defaulted property it sees, it clears a bit in mask0. If all eight appeared, it calls the plain
 * constructor. Otherwise the cached synthetic defaults constructor fills in the class defaults.
 * Only session_token is required, and toJson writes all nine keys in declaration order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpSendSupportChatMessageRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpSendSupportChatMessageRequest>() {
  /**
   * Indices 0 to 8 line up with the when branches and with mask bits 0 to 8.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("session_token", "sender_type",
      "sender_user_id", "contact", "message_type", "body", "media_url", "media_mime", "media_size")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionToken")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "senderUserId")

  /**
   * A primitive long, so a media_size sent as null is rejected instead of stored.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "mediaSize")

  @Volatile
  private var constructorRef: Constructor<PhpSendSupportChatMessageRequest>? = null

  /**
   * 54 is 21 characters of GeneratedJsonAdapter(, plus 32 of PhpSendSupportChatMessageRequest,
   * plus the closing parenthesis.
   */
  override fun toString(): String = buildString(54) {
      append("GeneratedJsonAdapter(").append("PhpSendSupportChatMessageRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): PhpSendSupportChatMessageRequest {
      var sessionToken: String? = null
      var senderType: String? = null
      var senderUserId: String? = null
      var contact: String? = null
      var messageType: String? = null
      var body: String? = null
      var mediaUrl: String? = null
      var mediaMime: String? = null
      // Starts at 0L, not null, because the synthetic constructor takes a primitive long and
      // reflection cannot pass null into it. When media_size is absent, bit 8 stays set, so the
      // default replaces this value.
      var mediaSize: Long? = 0L
      // Bit 0, for session_token, is never cleared because that property has no default. Only bits
      // 1 to 8 change.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              0 -> {
                  sessionToken = stringAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("sessionToken", "session_token", reader)
              }
              1 -> {
                  senderType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("senderType",
                      "sender_type", reader)
                  mask0 = mask0 and 0x00000002.inv()
              }
              2 -> {
                  // The only key that accepts JSON null. An explicit null still clears bit 2 and
                  // yields null, which matches the default.
                  senderUserId = nullableStringAdapter.fromJson(reader)
                  mask0 = mask0 and 0x00000004.inv()
              }
              3 -> {
                  contact = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contact",
                      "contact", reader)
                  mask0 = mask0 and 0x00000008.inv()
              }
              4 -> {
                  messageType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageType",
                      "message_type", reader)
                  mask0 = mask0 and 0x00000010.inv()
              }
              5 -> {
                  body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
                      reader)
                  mask0 = mask0 and 0x00000020.inv()
              }
              6 -> {
                  mediaUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaUrl",
                      "media_url", reader)
                  mask0 = mask0 and 0x00000040.inv()
              }
              7 -> {
                  mediaMime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaMime",
                      "media_mime", reader)
                  mask0 = mask0 and 0x00000080.inv()
              }
              8 -> {
                  mediaSize = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaSize",
                      "media_size", reader)
                  mask0 = mask0 and 0x00000100.inv()
              }
              -1 -> {
                  // Unknown name, skip it.
                  reader.skipName()
                  reader.skipValue()
              }
          }
      }
      reader.endObject()
      // 0xfffffe01 is -1 with bits 1 to 8 cleared. JSON with only session_token and body clears
      // just bit 5, leaving 0xffffffdf, so the reflective branch supplies VISITANTE, null, TEXT,
      // empty strings and 0L. The casts and !! below hold because each bit is cleared only after a
      // non-null read.
      if (mask0 == 0xfffffe01.toInt()) {
          // All parameters with defaults are set, invoke the constructor directly
          return PhpSendSupportChatMessageRequest(
              sessionToken = sessionToken ?:
                  throw Util.missingProperty("sessionToken", "session_token", reader),
              senderType = senderType as String,
              senderUserId = senderUserId,
              contact = contact as String,
              messageType = messageType as String,
              body = body as String,
              mediaUrl = mediaUrl as String,
              mediaMime = mediaMime as String,
              mediaSize = mediaSize!!
          )
      } else {
          // Reflectively invoke the synthetic defaults constructor
          @Suppress("UNCHECKED_CAST") val localConstructor:
              Constructor<PhpSendSupportChatMessageRequest> =
              this.constructorRef ?: PhpSendSupportChatMessageRequest::class.java.getDeclaredConstructor(
              String::class.java, String::class.java, String::class.java, String::class.java,
              String::class.java, String::class.java, String::class.java, String::class.java,
              Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also {
              // Cached for later parses. The Int and marker parameters in the lookup are the mask
              // and placeholder that the synthetic constructor appends.
              this.constructorRef = it
          }
          // Absent optional keys pass null locals, or 0L for media_size, and their set mask bits
          // make the constructor use the defaults instead.
          return localConstructor.newInstance(
              sessionToken ?: throw Util.missingProperty("sessionToken", "session_token", reader),
              senderType,
              senderUserId,
              contact,
              messageType,
              body,
              mediaUrl,
              mediaMime,
              mediaSize,
              mask0,
              null
          )
      }
  }

  /**
   * Writes all nine keys in options order. Only sender_user_id can be null, and the writer's
   * serializeNulls setting decides whether that null is written.
   */
  override fun toJson(writer: JsonWriter, value_: PhpSendSupportChatMessageRequest?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("session_token")
      stringAdapter.toJson(writer, value_.sessionToken)
      writer.name("sender_type")
      stringAdapter.toJson(writer, value_.senderType)
      writer.name("sender_user_id")
      nullableStringAdapter.toJson(writer, value_.senderUserId)
      writer.name("contact")
      stringAdapter.toJson(writer, value_.contact)
      writer.name("message_type")
      stringAdapter.toJson(writer, value_.messageType)
      writer.name("body")
      stringAdapter.toJson(writer, value_.body)
      writer.name("media_url")
      stringAdapter.toJson(writer, value_.mediaUrl)
      writer.name("media_mime")
      stringAdapter.toJson(writer, value_.mediaMime)
      writer.name("media_size")
      longAdapter.toJson(writer, value_.mediaSize)
      writer.endObject()
  }
}
