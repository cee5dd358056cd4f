/*
 * Converts between a JSON object with snake_case keys and PhpMessageDto in both directions, using
 * Moshi. The property adapters are built once in the constructor and shared by fromJson and
 * toJson. The options table fixes the index each key maps to, and fromJson's when branches depend
 * on that order. fromJson collects values into locals and records in mask0 which defaulted
 * properties appeared. It then builds the object with either the plain constructor or a cached
 * defaults constructor, while toJson writes every property back under the same keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ReturnTypeCanBeNotNullable", "USELESS_CAST", "UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "RemoveRedundantQualifierName", "unused")
public class PhpMessageDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpMessageDto>() {
  /**
   * Key order here is the contract with fromJson: selectName returns a key's position in this
   * list, so inserting or reordering a key means renumbering the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "conversation_id",
      "client_message_id", "sender_id", "receiver_id", "message_type", "encrypted_payload",
      "media_url", "media_mime", "media_size", "encryption_version", "nonce", "status",
      "reply_to_message_id", "created_at", "delivered_at", "read_at", "media_downloaded_at")

  /**
   * Shared by id and conversation_id, the two required numeric keys.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
      "id")

  /**
   * Shared by every optional string key, from client_message_id through media_downloaded_at.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "clientMessageId")

  /**
   * Non-null string adapter shared by sender_id, receiver_id and message_type; a JSON null for any
   * of them makes fromJson throw at once rather than after the object ends.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "senderId")

  /**
   * Used for media_size and reply_to_message_id, read as boxed Long so that a JSON null survives
   * as null.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, emptySet(), "mediaSize")

  @Volatile
  private var constructorRef: Constructor<PhpMessageDto>? = null


  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("PhpMessageDto").append(')') }

  @Suppress("LongMethod", "MagicNumber", "LongParameterList")
  override fun fromJson(reader: JsonReader): PhpMessageDto? {
    // Every local starts null so that a missing key can be told apart from a present one; required
    // values are checked only after the whole object has been read.
    var id: Long? = null
    var conversationId: Long? = null
    var clientMessageId: String? = null
    var senderId: String? = null
    var receiverId: String? = null
    var messageType: String? = null
    var encryptedPayload: String? = null
    var mediaUrl: String? = null
    var mediaMime: String? = null
    var mediaSize: Long? = null
    var encryptionVersion: String? = null
    var nonce: String? = null
    var status: String? = null
    var replyToMessageId: Long? = null
    var createdAt: String? = null
    var deliveredAt: String? = null
    var readAt: String? = null
    var mediaDownloadedAt: String? = null
    // Each cleared bit marks a defaulted property that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value; its mask bit is already clear, so the result
      // is the same as if the last occurrence were the only one.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          conversationId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("conversationId", "conversation_id",
              reader)
        }
        2 -> {
          clientMessageId = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so an explicit null replaces the
          // property's default with null.
          mask0 = mask0 and 0xFFFFFFFB.toInt()
        }
        3 -> {
          senderId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("senderId",
              "sender_id", reader)
        }
        4 -> {
          receiverId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("receiverId",
              "receiver_id", reader)
        }
        5 -> {
          messageType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageType",
              "message_type", reader)
        }
        6 -> {
          encryptedPayload = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFBF.toInt()
        }
        7 -> {
          mediaUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFF7F.toInt()
        }
        8 -> {
          mediaMime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFEFF.toInt()
        }
        9 -> {
          mediaSize = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFDFF.toInt()
        }
        10 -> {
          encryptionVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFBFF.toInt()
        }
        11 -> {
          nonce = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFF7FF.toInt()
        }
        12 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFEFFF.toInt()
        }
        13 -> {
          replyToMessageId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFDFFF.toInt()
        }
        14 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFBFFF.toInt()
        }
        15 -> {
          deliveredAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFF7FFF.toInt()
        }
        16 -> {
          readAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFEFFFF.toInt()
        }
        17 -> {
          mediaDownloadedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFDFFFF.toInt()
        }
      }
    }
    reader.endObject()
    // All defaulted properties were present, so the primary constructor can be used.
    if (mask0 == 0xFFFC003B.toInt()) {
      // A missing required key throws here, naming both the property and its JSON key.
      return PhpMessageDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        conversationId = conversationId ?: throw Util.missingProperty("conversationId",
            "conversation_id", reader),
        clientMessageId = clientMessageId,
        senderId = senderId ?: throw Util.missingProperty("senderId", "sender_id", reader),
        receiverId = receiverId ?: throw Util.missingProperty("receiverId", "receiver_id", reader),
        messageType = messageType ?: throw Util.missingProperty("messageType", "message_type",
            reader),
        encryptedPayload = encryptedPayload,
        mediaUrl = mediaUrl,
        mediaMime = mediaMime,
        mediaSize = mediaSize,
        encryptionVersion = encryptionVersion,
        nonce = nonce,
        status = status,
        replyToMessageId = replyToMessageId,
        createdAt = createdAt,
        deliveredAt = deliveredAt,
        readAt = readAt,
        mediaDownloadedAt = mediaDownloadedAt
      )
    } else {
      // Use the synthetic defaults constructor so missing properties get their default values.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          PhpMessageDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, java.lang.Long::class.java, String::class.java, String::class.java,
          String::class.java, java.lang.Long::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Argument order must match the lookup above: the 18 properties in parameter order, then
      // mask0, whose set bits tell the constructor which parameters take their defaults, then null
      // for the marker parameter.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          conversationId ?: throw Util.missingProperty("conversationId", "conversation_id",
              reader),
          clientMessageId, senderId ?: throw Util.missingProperty("senderId", "sender_id", reader),
          receiverId ?: throw Util.missingProperty("receiverId", "receiver_id", reader),
          messageType ?: throw Util.missingProperty("messageType", "message_type", reader),
          encryptedPayload, mediaUrl, mediaMime, mediaSize, encryptionVersion, nonce, status,
          replyToMessageId, createdAt, deliveredAt, readAt, mediaDownloadedAt, mask0, null)
    }
  }

  /**
   * Writes all 18 keys in the same order as the options table; whether null values appear in the
   * output is decided by the writer's serializeNulls setting, not here.
   */
  override fun toJson(writer: JsonWriter, value_: PhpMessageDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("conversation_id")
    longAdapter.toJson(writer, value_.conversationId)
    writer.name("client_message_id")
    nullableStringAdapter.toJson(writer, value_.clientMessageId)
    writer.name("sender_id")
    stringAdapter.toJson(writer, value_.senderId)
    writer.name("receiver_id")
    stringAdapter.toJson(writer, value_.receiverId)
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
    nullableStringAdapter.toJson(writer, value_.encryptionVersion)
    writer.name("nonce")
    nullableStringAdapter.toJson(writer, value_.nonce)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("reply_to_message_id")
    nullableLongAdapter.toJson(writer, value_.replyToMessageId)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.name("delivered_at")
    nullableStringAdapter.toJson(writer, value_.deliveredAt)
    writer.name("read_at")
    nullableStringAdapter.toJson(writer, value_.readAt)
    writer.name("media_downloaded_at")
    nullableStringAdapter.toJson(writer, value_.mediaDownloadedAt)
    writer.endObject()
  }
}
