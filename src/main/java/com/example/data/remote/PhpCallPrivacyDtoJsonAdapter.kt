/*
 * Converts PhpCallPrivacyDto to and from a JSON object keyed user_id, mode and allowed_user_ids.
 * fromJson reads the keys in any order into nullable locals, and clears a bit in mask0 for each of
 * mode and allowedUserIds it sees. The mask then picks either the plain constructor or a cached
 * reflective defaults constructor. toJson writes all three keys every time.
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
 * Generated Moshi adapter for [PhpCallPrivacyDto].
 */
@Suppress(
    "UNCHECKED_CAST",
    "UNUSED_EXPRESSION",
    "UNUSED_VARIABLE",
    "redundant",
)
public class PhpCallPrivacyDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpCallPrivacyDto>() {
  /**
   * The when branches in fromJson depend on this order, since selectName returns a key's index
   * here or -1 for an unknown key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "mode",
      "allowed_user_ids")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "allowedUserIds")

  @Volatile
  private var constructorRef: Constructor<PhpCallPrivacyDto>? = null

  /**
   * 39 = 21 for the prefix + 17 for the class name + 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PhpCallPrivacyDto").append(')') }

  public override fun fromJson(reader: JsonReader): PhpCallPrivacyDto {
    var userId: String? = null
    var mode: String? = null
    var allowedUserIds: List<String>? = null
    // All bits start set; bit 1 is mode and bit 2 is allowedUserIds, and a bit left set tells the
    // defaults constructor to use that parameter's default.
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
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // allowedUserIds
          allowedUserIds = listOfStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("allowedUserIds", "allowed_user_ids", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 is -1 with bits 1 and 2 cleared, so it matches only when both keys were read, and
    // the !! below cannot fail. Example: with only user_id and mode present, mask0 ends at
    // 0xfffffffb and the reflective path is taken.
    if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return PhpCallPrivacyDto(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        mode = mode!!,
        allowedUserIds = allowedUserIds!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<PhpCallPrivacyDto> = this.constructorRef ?:
          PhpCallPrivacyDto::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, List::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          userId ?: throw Util.missingProperty("userId", "user_id", reader),
          mode,
          allowedUserIds,
          mask0,
          /* DefaultConstructorMarker */ null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: PhpCallPrivacyDto?) {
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
