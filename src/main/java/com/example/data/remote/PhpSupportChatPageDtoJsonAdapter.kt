/*
 * Converts PhpSupportChatPageDto to and from a JSON object with session_id and messages keys, and
 * decodes each message through Moshi's adapter for PhpSupportChatMessageDto. fromJson uses the
 * same mask scheme as the message adapter. It calls the primary constructor when messages is
 * present, and otherwise calls the synthetic defaults constructor, found by reflection and cached
 * in constructorRef.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "ClassName")
public class PhpSupportChatPageDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<PhpSupportChatPageDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("session_id", "messages")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "sessionId")

  /**
   * Built for the parameterized List<PhpSupportChatMessageDto> type, so each element is decoded by
   * the adapter Moshi supplies for that element class.
   */
  private val listOfPhpSupportChatMessageDtoAdapter: JsonAdapter<List<PhpSupportChatMessageDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      PhpSupportChatMessageDto::class.java), emptySet(), "messages")

  @Volatile
  private var constructorRef: Constructor<PhpSupportChatPageDto>? = null

  override fun toString(): String = "GeneratedJsonAdapter(PhpSupportChatPageDto)"

  override fun fromJson(reader: JsonReader): PhpSupportChatPageDto {
    var sessionId: Long? = null
    var messages: List<PhpSupportChatMessageDto>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> sessionId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
            "session_id", reader)
        1 -> {
          messages = listOfPhpSupportChatMessageDtoAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("messages", "messages", reader)
          // messages is constructor parameter 1, so it clears bit 1. An explicit JSON null here
          // throws rather than falling back to the empty list.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd is -1 with bit 1 cleared. An object holding only session_id leaves the mask at -1
    // and takes the reflective branch, where bit 1 makes messages the empty list. A missing
    // session_id throws missingProperty in either branch.
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return PhpSupportChatPageDto(
        sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
            messages = messages!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PhpSupportChatPageDto> = this.constructorRef ?:
          PhpSupportChatPageDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Passes null for messages when the key was absent, and the set bit tells the constructor to
      // use the default instead.
      return localConstructor.newInstance(
          sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
          messages,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PhpSupportChatPageDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("session_id")
    longAdapter.toJson(writer, value_.sessionId)
    writer.name("messages")
    listOfPhpSupportChatMessageDtoAdapter.toJson(writer, value_.messages)
    writer.endObject()
  }
}
