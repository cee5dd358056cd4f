/*
 * Converts PhpMarkMessagesReadRequest to and from a JSON object with user_id, peer_id and
 * up_to_message_id. fromJson reads keys in any order and records in a bit mask whether
 * up_to_message_id appeared. That mask chooses between the plain constructor and a
 * default-arguments constructor, which is found by reflection and cached in constructorRef. toJson
 * writes the three keys in fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PhpMarkMessagesReadRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpMarkMessagesReadRequest>() {
  /**
   * The key order sets the index that selectName returns, 0 to 2, as used in the when inside
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "peer_id",
      "up_to_message_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "upToMessageId")

  /**
   * Volatile so a constructor cached by one thread is seen by the others; a race only repeats the
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<PhpMarkMessagesReadRequest>? = null

  /**
   * Capacity 48 is exactly the label's length: 21 + 26 + 1 characters.
   */
  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("PhpMarkMessagesReadRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): PhpMarkMessagesReadRequest {
    var userId: String? = null
    var peerId: String? = null
    var upToMessageId: Long? = null
    // All bits set means every optional parameter keeps its default; bit 2 (value 4) belongs to
    // upToMessageId, the third parameter.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
        1 -> peerId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("peerId",
            "peer_id", reader)
        2 -> {
          upToMessageId = nullableLongAdapter.fromJson(reader)
          // Clears bit 2 even when the JSON value is null, so an explicit null is passed on rather
          // than the default.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with the key present, -1 and -5 gives -5, which equals 0xfffffffb, so the primary
    // constructor runs; with the key absent the mask stays -1 and the else branch runs.
    if (mask0 == 0xfffffffb.toInt()) {
      return PhpMarkMessagesReadRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        peerId = peerId ?: throw Util.missingProperty("peerId", "peer_id", reader),
        upToMessageId = upToMessageId,
      )
    } else {
      // The extra Int and marker parameters select the Kotlin default-arguments constructor, which
      // reads mask0 to decide which arguments take their defaults.
      val localConstructor = this.constructorRef ?:
          PhpMarkMessagesReadRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Long::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          userId ?: throw Util.missingProperty("userId", "user_id", reader),
          peerId ?: throw Util.missingProperty("peerId", "peer_id", reader),
          upToMessageId,
          mask0,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: PhpMarkMessagesReadRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.name("peer_id")
    stringAdapter.toJson(writer, value.peerId)
    writer.name("up_to_message_id")
    nullableLongAdapter.toJson(writer, value.upToMessageId)
    writer.endObject()
  }
}
