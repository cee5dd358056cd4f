/*
 * Converts PhpFollowRequest to and from a JSON object with four string keys. fromJson reads the
 * keys in any order and skips unknown ones. It records in mask0 which of the two defaulted fields,
 * follower_id and following_id, were absent. When both are present it calls the primary
 * constructor. Otherwise it calls Kotlin's synthetic defaults constructor through reflection and
 * caches it in constructorRef, so the missing fields take the defaults declared on the class.
 * toJson always writes all four keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PhpFollowRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PhpFollowRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "target_user_id",
      "follower_id", "following_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * Volatile so that a constructor looked up on one thread is visible to others. Concurrent first
   * calls may each perform the lookup, which only repeats work.
   */
  @Volatile
  private var constructorRef: Constructor<PhpFollowRequest>? = null

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("PhpFollowRequest").append(')') }

  public override fun fromJson(reader: JsonReader): PhpFollowRequest {
    var userId: String? = null
    var targetUserId: String? = null
    var followerId: String? = null
    var followingId: String? = null
    // Starts with every bit set. Bit 2 stands for followerId and bit 3 for followingId, and each
    // bit is cleared when its field is read. A bit that is still set tells the synthetic
    // constructor to use the default for that parameter.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
            "user_id", reader)
        1 -> targetUserId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "targetUserId", "target_user_id", reader)
        2 -> {
          followerId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("followerId",
              "follower_id", reader)
          // $mask is inverted, so we need to and with the inverted mask bits
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          followingId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("followingId",
              "following_id", reader)
          // $mask is inverted, so we need to and with the inverted mask bits
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff3 is -1 with bits 2 and 3 cleared, meaning both defaulted fields were read. For
    // example, if only follower_id arrived, mask0 is 0xfffffffb, the check fails, and followingId
    // later defaults to targetUserId.
    if (mask0 == 0xfffffff3.toInt()) {
      // Every parameter with a default value was present.
      return PhpFollowRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        targetUserId = targetUserId ?: throw Util.missingProperty("targetUserId", "target_user_id",
            reader),
        followerId = followerId!!,
        followingId = followingId!!
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    @Suppress("UNCHECKED_CAST")
    val constructor: Constructor<PhpFollowRequest> =
        this.constructorRef ?: PhpFollowRequest::class.java.getDeclaredConstructor(String::class.java,
        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // A null followerId or followingId passed here is ignored because its mask bit is still set.
    // The trailing null fills the marker parameter. userId and targetUserId have no defaults, so
    // they must still be present.
    return constructor.newInstance(
        userId ?: throw Util.missingProperty("userId", "user_id", reader),
        targetUserId ?: throw Util.missingProperty("targetUserId", "target_user_id", reader),
        followerId,
        followingId,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PhpFollowRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("target_user_id")
    stringAdapter.toJson(writer, value_.targetUserId)
    writer.name("follower_id")
    stringAdapter.toJson(writer, value_.followerId)
    writer.name("following_id")
    stringAdapter.toJson(writer, value_.followingId)
    writer.endObject()
  }
}
