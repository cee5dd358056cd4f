/*
 * Turns PhpSupportChatSessionDto into JSON and back, using the snake_case key names. fromJson
 * reads keys in any order into nullable locals and records in mask which of the defaulted
 * properties appeared. When all of them appeared, it calls the primary constructor. Otherwise it
 * calls Kotlin's default-argument constructor, which it finds by reflection and keeps in
 * constructorRef. toJson always writes the same seven keys in a fixed order, using three delegate
 * adapters it gets from moshi when it is built.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ReplaceJavaStaticMethodWithKotlinAnalog")
class PhpSupportChatSessionDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpSupportChatSessionDto>() {
  /**
   * selectName returns the position of a key in this list, so the when branches below depend on
   * this order: session_id is 0 and updated_at is 6.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("session_id",
      "session_token", "contact", "assigned_support_user_id", "status", "created_at", "updated_at")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "sessionId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionToken")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assignedSupportUserId")

  /**
   * Volatile so that a constructor found on one thread is seen by other threads. Two threads
   * racing may both look it up, and either result works.
   */
  @Volatile
  private var constructorRef: Constructor<PhpSupportChatSessionDto>? = null

  /**
   * A capacity of 46 is the exact text length: 21 characters for "GeneratedJsonAdapter(", 24 for
   * the class name and 1 for ")".
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("PhpSupportChatSessionDto").append(')')
    }

  override
      fun fromJson(reader: JsonReader): PhpSupportChatSessionDto = try {
      reader.beginObject()
      var sessionId: Long? = null
      var sessionToken: String? = null
      var contact: String? = null
      var assignedSupportUserId: String? = null
      var status: String? = null
      var createdAt: String? = null
      var updatedAt: String? = null
      // A set bit means "use this parameter's default". Starting at -1 sets every bit. Reading a
      // defaulted key clears the bit at its parameter index: contact is 2,
      // assigned_support_user_id 3, status 4, created_at 5 and updated_at 6.
      var mask = -1
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          -1 -> {
            reader.skipName()
            reader.skipValue()
          }
          0 -> sessionId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
              "session_id", reader)
          1 -> sessionToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionToken",
              "session_token", reader)
          2 -> {
            // contact and status are non-null, so a JSON null for either one throws, even though
            // both have defaults.
            contact = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contact",
                "contact", reader)
            mask = mask and 0xfffffffb.toInt()
          }
          3 -> {
            // An explicit null is accepted here and still clears bit 3, giving the same null as
            // the default.
            assignedSupportUserId = nullableStringAdapter.fromJson(reader)
            mask = mask and 0xfffffff7.toInt()
          }
          4 -> {
            status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
                reader)
            mask = mask and 0xffffffef.toInt()
          }
          5 -> {
            createdAt = nullableStringAdapter.fromJson(reader)
            mask = mask and 0xffffffdf.toInt()
          }
          6 -> {
            updatedAt = nullableStringAdapter.fromJson(reader)
            mask = mask and 0xffffffbf.toInt()
          }
          else -> Unit
        }
      }
      reader.endObject()
      // -125 is -1 with bits 2 to 6 cleared (4+8+16+32+64 = 124). So every defaulted key was read,
      // which makes the !! on contact and status hold.
      if (mask == -125) {
        @Suppress("UNCHECKED_CAST")
        return PhpSupportChatSessionDto(
          sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
          sessionToken = sessionToken ?: throw Util.missingProperty("sessionToken", "session_token",
              reader),
          contact = contact!!,
          assignedSupportUserId = assignedSupportUserId,
          status = status!!,
          createdAt = createdAt,
          updatedAt = updatedAt,
        )
      } else {
        // The parameters are the seven property types, then the int mask, then the marker. For
        // example, a JSON object with only session_id and session_token leaves mask at -1, so all
        // five defaults apply.
        @Suppress("DEPRECATION")
        val localConstructor = constructorRef ?:
            PhpSupportChatSessionDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
        // Locals that were never read are passed as null and ignored, because their mask bits are
        // still set. A missing required key still throws.
        localConstructor.newInstance(
          sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
          sessionToken ?: throw Util.missingProperty("sessionToken", "session_token", reader),
          contact,
          assignedSupportUserId,
          status,
          createdAt,
          updatedAt,
          mask,
          null
        )
      }
    }
    catch (thrown: Throwable) {
      throw thrown
    }

  override fun toJson(writer: JsonWriter, `value`: PhpSupportChatSessionDto?) {
    if (value == null) {
      // This adapter never writes null itself; a caller must wrap it with nullSafe.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("session_id")
    longAdapter.toJson(writer, value.sessionId)
    writer.name("session_token")
    stringAdapter.toJson(writer, value.sessionToken)
    writer.name("contact")
    stringAdapter.toJson(writer, value.contact)
    writer.name("assigned_support_user_id")
    nullableStringAdapter.toJson(writer, value.assignedSupportUserId)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value.createdAt)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value.updatedAt)
    writer.endObject()
  }
}
