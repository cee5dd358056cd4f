/*
 * Converts PhpSupportChatMessageDto to and from a JSON object with ten snake_case keys. fromJson
 * reads the keys in any order into local nullable slots and rejects a JSON null for any non-null
 * property. It also records in a bit mask which defaulted properties were present. If every
 * defaulted property arrived, it calls the primary constructor. Otherwise it calls Kotlin's
 * synthetic defaults constructor through a cached reflective handle, and the mask makes absent
 * properties take their declared defaults.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "ClassName")
public class PhpSupportChatMessageDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<PhpSupportChatMessageDto>() {
  /**
   * selectName returns a name's index in this list, or -1 when the name isn't listed, so the order
   * here fixes the branch numbers used in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "session_id", "sender_type",
      "sender_user_id", "message_type", "body", "media_url", "media_mime", "media_size", "created_at")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "senderType")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "senderUserId")

  @Volatile
  private var constructorRef: Constructor<PhpSupportChatMessageDto>? = null

  override fun toString(): String = "GeneratedJsonAdapter(PhpSupportChatMessageDto)"

  override fun fromJson(reader: JsonReader): PhpSupportChatMessageDto {
    var id: Long? = null
    var sessionId: Long? = null
    var senderType: String? = null
    var senderUserId: String? = null
    var messageType: String? = null
    var body: String? = null
    var mediaUrl: String? = null
    var mediaMime: String? = null
    // Starts at 0L rather than null because the synthetic constructor takes a primitive long, and
    // reflection can't pass null into a primitive parameter. When the key is absent, the mask bit
    // makes the constructor ignore this value.
    var mediaSize: Long? = 0L
    var createdAt: String? = null
    // All bits start set, and each defaulted property clears the bit equal to its constructor
    // parameter index, so senderUserId clears bit 3 and createdAt clears bit 9. Required
    // properties own no bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated key overwrites the earlier value, so the last occurrence wins.
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> sessionId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
            "session_id", reader)
        2 -> senderType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("senderType",
            "sender_type", reader)
        3 -> {
          // An explicit null still clears the bit, which gives the same result as the null
          // default.
          senderUserId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          messageType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageType",
              "message_type", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          mediaUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaUrl",
              "media_url", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          mediaMime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaMime",
              "media_mime", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          mediaSize = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaSize",
              "media_size", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffc07 is -1 with bits 3 through 9 cleared, which means all seven defaulted keys were
    // present, so the !! below can't fail. Example: a message without body leaves bit 5 set and
    // gives 0xfffffc27, which takes the reflective branch.
    if (mask0 == 0xfffffc07.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return PhpSupportChatMessageDto(
        id = id ?: throw Util.missingProperty("id", "id", reader),
            sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
            senderType = senderType ?: throw Util.missingProperty("senderType", "sender_type",
            reader),
            senderUserId = senderUserId,
            messageType = messageType!!,
            body = body!!,
            mediaUrl = mediaUrl!!,
            mediaMime = mediaMime!!,
            mediaSize = mediaSize!!,
            createdAt = createdAt
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PhpSupportChatMessageDto> = this.constructorRef ?:
          PhpSupportChatMessageDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Long::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The arguments follow the getDeclaredConstructor signature: the ten properties, then the
      // mask, then null for the marker. Each set bit replaces the placeholder passed, such as a
      // null string, with the default. A missing required key still throws missingProperty first.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
          senderType ?: throw Util.missingProperty("senderType", "sender_type", reader),
          senderUserId,
          messageType,
          body,
          mediaUrl,
          mediaMime,
          mediaSize,
          createdAt,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PhpSupportChatMessageDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All ten keys are written in declaration order. Whether a null senderUserId or createdAt
    // actually appears depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("session_id")
    longAdapter.toJson(writer, value_.sessionId)
    writer.name("sender_type")
    stringAdapter.toJson(writer, value_.senderType)
    writer.name("sender_user_id")
    nullableStringAdapter.toJson(writer, value_.senderUserId)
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
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}
