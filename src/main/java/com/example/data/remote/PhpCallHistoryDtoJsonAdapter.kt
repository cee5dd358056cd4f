/*
 * Converts PhpCallHistoryDto to and from JSON with Moshi. fromJson reads keys in any order into
 * locals preset to the class defaults, skips unknown keys, and records in a bit mask which
 * optional keys it has seen. If all ten optional keys were present, it calls the constructor
 * directly. Otherwise it calls the synthetic default-arguments constructor by reflection and
 * passes the mask, so the class fills in the missing values. toJson writes all thirteen keys in a
 * fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpCallHistoryDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpCallHistoryDto>() {
  /**
   * The key order here sets the index that selectName returns, so the when branches 0 to 12 must
   * keep the same order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("call_id", "caller_id",
      "receiver_id", "call_type", "status", "duration_seconds", "created_at", "caller_name",
      "caller_username", "caller_avatar", "receiver_name", "receiver_username", "receiver_avatar")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "callId")

  /**
   * The boxed Int type lets duration_seconds be JSON null.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "durationSeconds")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "createdAt")

  @Volatile
  private var constructorRef: Constructor<PhpCallHistoryDto>? = null

  /**
   * The capacity 39 is the exact length of the text built below.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PhpCallHistoryDto").append(')')
  }

  /**
   * Throws when a required ID key is missing or when any non-null field holds JSON null.
   */
  override fun fromJson(reader: JsonReader): PhpCallHistoryDto {
    var callId: String? = null
    var callerId: String? = null
    var receiverId: String? = null
    // Locals for fields with defaults start at those defaults, so the direct-constructor path gets
    // correct values.
    var callType: String?= "VIDEO"
    var status: String?= "MISSED"
    var durationSeconds: Int? = 0
    var createdAt: String? = null
    var callerName: String? = ""
    var callerUsername: String? = ""
    var callerAvatar: String? = ""
    var receiverName: String? = ""
    var receiverUsername: String? = ""
    var receiverAvatar: String? = ""
    // With all bits set, every parameter still needs its default. Bit n belongs to constructor
    // parameter n, and reading an optional key clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> callId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callId",
            "call_id", reader)
        1 -> callerId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callerId",
            "caller_id", reader)
        2 -> receiverId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("receiverId",
            "receiver_id", reader)
        3 -> { 
            callType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callType",
            "call_type", reader)
            // Clears bit 3, which belongs to the fourth parameter. A JSON null here throws instead
            // of falling back to VIDEO.
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> { 
            status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
            mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> { 
            // A JSON null is kept as null and still clears the bit, so the default 0 is not
            // applied.
            durationSeconds = nullableIntAdapter.fromJson(reader) 
            mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> { 
            createdAt = nullableStringAdapter.fromJson(reader) 
            mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> { 
            callerName = nullableStringAdapter.fromJson(reader) 
            mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> { 
            callerUsername = nullableStringAdapter.fromJson(reader) 
            mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> { 
            callerAvatar = nullableStringAdapter.fromJson(reader) 
            mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> { 
            receiverName = nullableStringAdapter.fromJson(reader) 
            mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> { 
            receiverUsername = nullableStringAdapter.fromJson(reader) 
            mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> { 
            receiverAvatar = nullableStringAdapter.fromJson(reader) 
            mask0 = mask0 and 0xffffefff.toInt()
        }
        -1 -> {
          // selectName returned -1 for an unknown key, so both its name and its value are consumed
          // to keep the reader in step.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffe007 has bits 3 through 12 cleared, which means all ten optional keys were read. Bits
    // 0 to 2, for the required IDs, are never cleared.
    if (mask0 == 0xffffe007.toInt()) {
      return PhpCallHistoryDto(
        callId = callId ?: throw Util.missingProperty("callId", "call_id", reader),
        callerId = callerId ?: throw Util.missingProperty("callerId", "caller_id", reader),
        receiverId = receiverId ?: throw Util.missingProperty("receiverId", "receiver_id", reader),
        callType = callType!!,
        status = status!!,
        durationSeconds = durationSeconds,
        createdAt = createdAt,
        callerName = callerName,
        callerUsername = callerUsername,
        callerAvatar = callerAvatar,
        receiverName = receiverName,
        receiverUsername = receiverUsername,
        receiverAvatar = receiverAvatar
      )
    } else {
      // For example, if only call_type is missing, mask0 ends as 0xffffe00f. Bit 3 stays set, so
      // the constructor ignores the passed value and uses VIDEO.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PhpCallHistoryDto> = this.constructorRef ?:
          PhpCallHistoryDto::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaObjectType, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // Caching the lookup lets later calls skip the reflection.
          this.constructorRef = it
        }
      // The last two arguments are the mask and a null marker that the synthetic constructor's
      // signature requires.
      return localConstructor.newInstance(
          callId ?: throw Util.missingProperty("callId", "call_id", reader),
          callerId ?: throw Util.missingProperty("callerId", "caller_id", reader),
          receiverId ?: throw Util.missingProperty("receiverId", "receiver_id", reader),
          callType,
          status,
          durationSeconds,
          createdAt,
          callerName,
          callerUsername,
          callerAvatar,
          receiverName,
          receiverUsername,
          receiverAvatar,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every key even when its value is null, because the nullable adapters accept null
   * values.
   */
  override fun toJson(writer: JsonWriter, value: PhpCallHistoryDto?) {
    if (value == null) {
      // Only a non-null DTO is accepted; callers that need null must wrap the adapter with
      // nullSafe.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("call_id")
    stringAdapter.toJson(writer, value.callId)
    writer.name("caller_id")
    stringAdapter.toJson(writer, value.callerId)
    writer.name("receiver_id")
    stringAdapter.toJson(writer, value.receiverId)
    writer.name("call_type")
    stringAdapter.toJson(writer, value.callType)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("duration_seconds")
    nullableIntAdapter.toJson(writer, value.durationSeconds)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value.createdAt)
    writer.name("caller_name")
    nullableStringAdapter.toJson(writer, value.callerName)
    writer.name("caller_username")
    nullableStringAdapter.toJson(writer, value.callerUsername)
    writer.name("caller_avatar")
    nullableStringAdapter.toJson(writer, value.callerAvatar)
    writer.name("receiver_name")
    nullableStringAdapter.toJson(writer, value.receiverName)
    writer.name("receiver_username")
    nullableStringAdapter.toJson(writer, value.receiverUsername)
    writer.name("receiver_avatar")
    nullableStringAdapter.toJson(writer, value.receiverAvatar)
    writer.endObject()
  }
}
