/*
 * Converts PhpCallPrivacyRequest to and from a JSON object keyed user_id, mode and
 * allowed_user_ids. fromJson reads the keys in any order into nullable locals. user_id and mode
 * are required, while a missing allowed_user_ids routes construction through the Kotlin defaults
 * constructor, which is looked up by reflection once and cached in constructorRef. toJson writes
 * all three keys, including an empty list.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated Moshi adapter for [PhpCallPrivacyRequest].
 */
@Suppress(
    "UNCHECKED_CAST",
    "UNUSED_EXPRESSION",
    "UNUSED_VARIABLE",
    "redundant",
)
public class PhpCallPrivacyRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpCallPrivacyRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "mode",
      "allowed_user_ids")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "allowedUserIds")

  @Volatile
  private var constructorRef: Constructor<PhpCallPrivacyRequest>? = null

  /**
   * 43 = 21 for the prefix + 21 for the class name + 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("PhpCallPrivacyRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpCallPrivacyRequest {
    var userId: String? = null
    var mode: String? = null
    var allowedUserIds: List<String>? = null
    // Only bit 2, for allowedUserIds, matters here; mode has no default and leaves the mask alone.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // userId
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
        }
        1 -> {
          // mode
          mode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mode", "mode", reader)
        }
        2 -> {
          // allowedUserIds
          allowedUserIds = listOfStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("allowedUserIds", "allowed_user_ids", reader)
          // Sets the mask to -1 with bit 2 cleared, the exact value the check after the loop
          // compares against; a repeated key sets the same value again.
          mask0 = 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // A match means allowedUserIds was read, so the !! cannot fail. Example:
    // {"user_id":"u","mode":"m"} keeps mask0 at -1, so the reflective call passes a null list and
    // the set bit makes the defaults constructor use emptyList().
    if (mask0 == 0xfffffffb.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return PhpCallPrivacyRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        mode = mode ?: throw Util.missingProperty("mode", "mode", reader),
        allowedUserIds = allowedUserIds!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PhpCallPrivacyRequest> = this.constructorRef ?:
          PhpCallPrivacyRequest::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, List::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // userId and mode are still checked for absence here, because the mask does not track them.
      return localConstructor.newInstance(
          userId ?: throw Util.missingProperty("userId", "user_id", reader),
          mode ?: throw Util.missingProperty("mode", "mode", reader),
          allowedUserIds,
          mask0,
          /* DefaultConstructorMarker */ null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: PhpCallPrivacyRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("mode")
    stringAdapter.toJson(writer, value_.mode)
    writer.name("allowed_user_ids")
    listOfStringAdapter.toJson(writer, value_.allowedUserIds)
    writer.endObject()
  }
}
