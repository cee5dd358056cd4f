/*
 * Turns PhpDeleteMessageRequest into JSON with the keys user_id, message_id and delete_for, and
 * back again. delete_for may be left out, and then it takes the class default. While reading,
 * mask0 records which parameters with defaults were actually supplied: it starts with every bit
 * set, and the delete_for branch clears bit 2. Once the object closes, a fully supplied object
 * goes straight to the primary constructor. Otherwise a constructor that also takes the mask is
 * found once by reflection, kept in constructorRef and called, so Kotlin fills in the default.
 * Writing emits all three keys, including delete_for.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PhpDeleteMessageRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PhpDeleteMessageRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "message_id",
      "delete_for")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "messageId")

  /**
   * Volatile, so that a constructor stored by one thread is visible to fromJson calls on other
   * threads.
   */
  @Volatile
  private var constructorRef: Constructor<PhpDeleteMessageRequest>? = null

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("PhpDeleteMessageRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpDeleteMessageRequest {
    var userId: String? = null
    var messageId: Long? = null
    var deleteFor: String? = null
    // A set bit means "use this parameter's default"; at -1 every parameter counts as not yet
    // supplied.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)

        1 -> messageId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageId",
            "message_id", reader)

        2 -> {
          deleteFor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deleteFor",
              "delete_for", reader)
          // 0xfffffffb is -1 with only bit 2 cleared, and bit 2 stands for deleteFor, the third
          // parameter counting from 0.
          mask0 = mask0 and 0xfffffffb.toInt()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"user_id":"u","message_id":5,"delete_for":"all"} leaves mask0 at 0xfffffffb and
    // takes this branch, where the cast cannot fail. Without delete_for, mask0 stays -1 and the
    // reflective branch runs.
    if (mask0 == 0xfffffffb.toInt()) {
      // All required arguments are set and we have a mask0 that we can use
      return PhpDeleteMessageRequest(
          userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
          messageId = messageId ?: throw Util.missingProperty("messageId", "message_id", reader),
          deleteFor = deleteFor as String
      )
    } else {
      // Reflectively invoke the synthetic constructor
      val localConstructor: Constructor<PhpDeleteMessageRequest> = this.constructorRef ?:
          PhpDeleteMessageRequest::class.java.getDeclaredConstructor(String::class.java,
          Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Bit 2 set in mask0 makes the constructor ignore the null deleteFor passed here and use
      // "me". The final null fills the marker parameter that only tells this constructor apart.
      return localConstructor.newInstance(
          userId ?: throw Util.missingProperty("userId", "user_id", reader),
          messageId ?: throw Util.missingProperty("messageId", "message_id", reader),
          deleteFor,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: PhpDeleteMessageRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("message_id")
    longAdapter.toJson(writer, value_.messageId)
    writer.name("delete_for")
    stringAdapter.toJson(writer, value_.deleteFor)
    writer.endObject()
  }
}
