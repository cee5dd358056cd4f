/*
 * Converts PhpNotifyMessageDto to and from JSON, where all three fields are nullable and have
 * defaults. fromJson accepts JSON null for every key and clears one mask bit for each key it sees,
 * whether the value is null or not. If every key was present it calls the constructor directly.
 * Otherwise it passes the mask to the cached default-arguments constructor, so absent keys take
 * their declared defaults instead of the local nulls.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpNotifyMessageDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhpNotifyMessageDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("receiver_id", "token_prefix",
      "token_length")

  /**
   * One nullable String adapter serves both receiver_id and token_prefix.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "receiverId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "tokenLength")

  @Volatile
  private var constructorRef: Constructor<PhpNotifyMessageDto>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("PhpNotifyMessageDto").append(')') }

  override fun fromJson(reader: JsonReader): PhpNotifyMessageDto {
    var receiverId: String? = null
    var tokenPrefix: String? = null
    var tokenLength: Int? = null
    // Bits 0, 1 and 2 stand for receiverId, tokenPrefix and tokenLength; an explicit JSON null
    // still clears its bit, so it stays null rather than falling back to the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          receiverId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          tokenPrefix = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          tokenLength = nullableIntAdapter.fromJson(reader)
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
    // 0xfffffff8 means all three bits were cleared; if only token_length is missing, the mask is
    // 0xfffffffc, so the reflective branch runs and tokenLength becomes 0 rather than null.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with reflection-compatible signature are present,
      // deploy reflection-free fast branch
      @Suppress("UNCHECKED_CAST")
      return PhpNotifyMessageDto(
        receiverId,
        tokenPrefix,
        tokenLength
      )
    } else {
      // Reflection fallback branch: some parameters take their default values
      val localConstructor = this.constructorRef ?:
          PhpNotifyMessageDto::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          receiverId,
          tokenPrefix,
          tokenLength,
          mask0,
          null
      )
    }
  }

  /**
   * Every key is written, with null fields passed to the nullable adapters as null.
   */
  override fun toJson(writer: JsonWriter, value_: PhpNotifyMessageDto?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("receiver_id")
    nullableStringAdapter.toJson(writer, value_.receiverId)
    writer.name("token_prefix")
    nullableStringAdapter.toJson(writer, value_.tokenPrefix)
    writer.name("token_length")
    nullableIntAdapter.toJson(writer, value_.tokenLength)
    writer.endObject()
  }
}
