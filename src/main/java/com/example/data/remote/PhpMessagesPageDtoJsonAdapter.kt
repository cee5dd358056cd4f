/*
 * Converts PhpMessagesPageDto to and from a JSON object with the keys conversation_id, messages
 * and has_more_before, using one Moshi adapter per field type. fromJson reads the keys in any
 * order into locals and rejects explicit nulls. It records in a bitmask which of the two optional
 * fields were read. When both were read it calls the constructor directly; otherwise it calls the
 * Kotlin default-arguments constructor through reflection, which it caches in constructorRef.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpMessagesPageDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhpMessagesPageDto>() {
  /**
   * selectName returns the position of a matched name in this list, so the when branches in
   * fromJson depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("conversation_id", "messages",
      "has_more_before")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "conversationId")

  private val listOfPhpMessageDtoAdapter: JsonAdapter<List<PhpMessageDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, PhpMessageDto::class.java),
      emptySet(), "messages")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "hasMoreBefore")

  @Volatile
  private var constructorRef: Constructor<PhpMessagesPageDto>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("PhpMessagesPageDto").append(')') }

  override fun fromJson(reader: JsonReader): PhpMessagesPageDto {
    var conversationId: Long? = null
    var messages: List<PhpMessageDto>? = null
    var hasMoreBefore: Boolean? = false
    // A set bit marks a parameter that was not read: bit 1 is messages and bit 2 is hasMoreBefore,
    // while conversation_id has no bit because it is required.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          conversationId = longAdapter.fromJson(reader)
          if (conversationId == null) {
              throw Util.unexpectedNull("conversationId", "conversation_id", reader)
          }
        }
        1 -> {
          messages = listOfPhpMessageDtoAdapter.fromJson(reader)
          if (messages == null) {
              throw Util.unexpectedNull("messages", "messages", reader)
          }
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          hasMoreBefore = booleanAdapter.fromJson(reader)
          if (hasMoreBefore == null) {
              throw Util.unexpectedNull("hasMoreBefore", "has_more_before", reader)
          }
          mask0 = mask0 and 0x4.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 is -1 with bits 1 and 2 cleared, meaning both optional keys were present; if
    // has_more_before is omitted, the mask stays 0xfffffffb and the reflective branch runs.
    if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with reflection-compatible signature are present,
      // deploy reflection-free fast branch
      @Suppress("UNCHECKED_CAST")
      return PhpMessagesPageDto(
        conversationId ?: throw Util.missingProperty("conversationId", "conversation_id", reader),
        messages as List<PhpMessageDto>,
        hasMoreBefore as Boolean
      )
    } else {
      // Reflection fallback branch: some parameters take their default values
      val localConstructor = this.constructorRef ?:
          PhpMessagesPageDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          List::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing mask0 and null fill the bitmask and marker parameters of the
      // default-arguments constructor; each set bit makes it ignore the value passed for that
      // parameter and use the declared default.
      return localConstructor.newInstance(
          conversationId ?: throw Util.missingProperty("conversationId", "conversation_id", reader),
          messages,
          hasMoreBefore,
          mask0,
          null
      )
    }
  }

  /**
   * Always writes all three keys in the same order as options; a null value is rejected unless the
   * adapter is wrapped with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: PhpMessagesPageDto?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("conversation_id")
    longAdapter.toJson(writer, value_.conversationId)
    writer.name("messages")
    listOfPhpMessageDtoAdapter.toJson(writer, value_.messages)
    writer.name("has_more_before")
    booleanAdapter.toJson(writer, value_.hasMoreBefore)
    writer.endObject()
  }
}
