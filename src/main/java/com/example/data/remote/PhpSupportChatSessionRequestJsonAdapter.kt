/*
 * Turns PhpSupportChatSessionRequest into JSON and back, using the keys session_token and contact.
 * fromJson skips unknown keys, requires session_token, and tracks in mask whether contact was
 * read. It then builds the object directly, or through the cached default-argument constructor so
 * that contact takes its default. toJson always writes both keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ReplaceJavaStaticMethodWithKotlinAnalog")
class PhpSupportChatSessionRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpSupportChatSessionRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("session_token", "contact")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionToken")

  @Volatile
  private var constructorRef: Constructor<PhpSupportChatSessionRequest>? = null

  /**
   * A capacity of 50 is 21 characters for "GeneratedJsonAdapter(", 28 for the class name and 1 for
   * ")".
   */
  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("PhpSupportChatSessionRequest").append(')')
    }

  override
      fun fromJson(reader: JsonReader): PhpSupportChatSessionRequest = try {
      reader.beginObject()
      var sessionToken: String? = null
      var contact: String? = null
      // Bit 1 stands for contact, the only defaulted parameter. When it stays set, contact falls
      // back to an empty string.
      var mask = -1
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          -1 -> {
            reader.skipName()
            reader.skipValue()
          }
          0 -> sessionToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionToken",
              "session_token", reader)
          1 -> {
            contact = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contact",
                "contact", reader)
            // Assigning the value instead of and-ing it gives the same result here, because no
            // other bit is ever cleared.
            mask = 0xfffffffd.toInt()
          }
          else -> Unit
        }
      }
      reader.endObject()
      // -3 means contact was read, so contact!! is non-null.
      if (mask == -3) {
        @Suppress("UNCHECKED_CAST")
        return PhpSupportChatSessionRequest(
          sessionToken = sessionToken ?: throw Util.missingProperty("sessionToken", "session_token",
              reader),
          contact = contact!!,
        )
      } else {
        @Suppress("DEPRECATION")
        val localConstructor = constructorRef ?:
            PhpSupportChatSessionRequest::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            constructorRef = it }
        // When contact is absent, mask is -1 and the contact argument passed is null. The
        // constructor ignores it and uses the default.
        localConstructor.newInstance(
          sessionToken ?: throw Util.missingProperty("sessionToken", "session_token", reader),
          contact,
          mask,
          null
        )
      }
    }
    catch (thrown: Throwable) {
      throw thrown
    }

  override fun toJson(writer: JsonWriter, `value`: PhpSupportChatSessionRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("session_token")
    stringAdapter.toJson(writer, value.sessionToken)
    writer.name("contact")
    stringAdapter.toJson(writer, value.contact)
    writer.endObject()
  }
}
