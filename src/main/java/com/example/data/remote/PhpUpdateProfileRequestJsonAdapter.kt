/*
 * Converts PhpUpdateProfileRequest to and from a JSON object keyed user_id, username, name, bio
 * and avatar_url. The four string keys are required and must not be null, while avatar_url accepts
 * null and is the only key tracked in a mask. After reading, the mask decides whether the
 * constructor is called directly or through its reflective defaults form, which is cached in
 * constructorRef. toJson emits the properties in the same key order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PhpUpdateProfileRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpUpdateProfileRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "username", "name",
      "bio", "avatar_url")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * A separate adapter lets avatar_url be read and written as JSON null without throwing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "avatarUrl")

  @Volatile
  private var constructorRef: Constructor<PhpUpdateProfileRequest>? = null

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("PhpUpdateProfileRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpUpdateProfileRequest {
    var userId: String? = null
    var username: String? = null
    var name: String? = null
    var bio: String? = null
    var avatarUrl: String? = null
    // Only bit 4 is used. It stays set until avatar_url is read, and it is cleared even when that
    // value is JSON null.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
        }
        1 -> {
          username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
              "username", reader)
        }
        2 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
        }
        3 -> {
          bio = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bio", "bio", reader)
        }
        4 -> {
          avatarUrl = nullableStringAdapter.fromJson(reader)
          // 0xffffffef = 1111 1111 1111 1111 1111 1111 1110 1111
          mask = mask and 0xffffffef.toInt()
        }
        else -> {
          // Unknown name, skip it.
        }
      }
    }
    reader.endObject()
    // Reached when avatar_url was present, even as null, so the avatarUrl that was read is used as
    // is.
    if (mask == 0xffffffef.toInt()) {
      // All parameters with defaults are already present.
      return PhpUpdateProfileRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        username = username ?: throw Util.missingProperty("username", "username", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        bio = bio ?: throw Util.missingProperty("bio", "bio", reader),
        avatarUrl = avatarUrl
      )
    } else {
      // Example: JSON without avatar_url keeps the mask at -1, so bit 4 tells the defaults
      // constructor to apply the declared default instead of the null passed in.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          PhpUpdateProfileRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // The required strings are still checked here, because the mask says nothing about them.
      return localConstructor.newInstance(
        userId ?: throw Util.missingProperty("userId", "user_id", reader),
        username ?: throw Util.missingProperty("username", "username", reader),
        name ?: throw Util.missingProperty("name", "name", reader),
        bio ?: throw Util.missingProperty("bio", "bio", reader),
        avatarUrl,
        mask,
        /* DefaultConstructorMarker */ null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: PhpUpdateProfileRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("bio")
    stringAdapter.toJson(writer, value_.bio)
    writer.name("avatar_url")
    // A null avatarUrl goes to the writer as JSON null; whether the key is kept depends on the
    // writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.avatarUrl)
    writer.endObject()
  }
}
