/*
 * Converts between JSON objects and PhpAppNotificationDto using Moshi. fromJson walks the object's
 * keys, matches each one against a fixed name table, reads its value with one of five per-type
 * adapters, and records in a bit mask which defaulted properties were seen. When every defaulted
 * property is present it calls the plain constructor. Otherwise it calls, through reflection, the
 * constructor that takes that mask, so Kotlin fills in the declared defaults. toJson writes all
 * twelve properties back under the same snake_case keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpAppNotificationDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpAppNotificationDto>() {
  /**
   * Key order must match the case numbers in fromJson, because selectName returns the index of the
   * matched key here, or -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "user_id", "actor_id",
      "actor_name", "actor_username", "actor_avatar", "type", "publication_id", "comment_id", "body",
      "is_read", "created_at")

  /**
   * The string argument only names the property in error messages; each adapter is shared by every
   * property of its type.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "publicationId")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isRead")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "createdAt")

  /**
   * The reflective constructor is looked up on first use and then reused. Volatile makes a value
   * set by one thread visible to others, and a race at worst repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<PhpAppNotificationDto>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("PhpAppNotificationDto").append(')')
    }

  /**
   * Throws if id, user_id or actor_id is missing, or if any key other than publication_id,
   * comment_id and created_at holds JSON null; unknown keys are ignored.
   */
  override fun fromJson(reader: JsonReader): PhpAppNotificationDto {
    var id: Long? = null
    var userId: String? = null
    var actorId: String? = null
    var actorName: String? = null
    var actorUsername: String? = null
    var actorAvatar: String? = null
    var type: String? = null
    var publicationId: Long? = null
    var commentId: Long? = null
    var body: String? = null
    var isRead: Boolean? = false
    var createdAt: String? = null
    // Holds one bit per constructor parameter, and a set bit tells the defaults constructor to use
    // the declared default. Starting at -1 marks every parameter as defaulted, and each read below
    // clears its own bit.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
        2 -> actorId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actorId", "actor_id", reader)
        3 -> {
          actorName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actorName", "actor_name", reader)
          // Parameter 3 clears bit 3 (value 8); the later cases clear bits 4 to 11 in the same
          // way.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          actorUsername = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actorUsername",
              "actor_username", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          actorAvatar = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actorAvatar",
              "actor_avatar", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // publication_id and comment_id accept JSON null, unlike the string and boolean keys,
          // which throw on null.
          publicationId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          commentId = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body", reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          isRead = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRead", "is_read",
              reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the key and its value are consumed, so the loop stays aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This value has bits 3 to 11 clear and the rest set, so it matches only when all nine
    // defaulted keys appeared. id, user_id and actor_id have no default and are checked on both
    // paths.
    if (mask0 == 0xfffff007.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return PhpAppNotificationDto(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
          actorId = actorId ?: throw Util.missingProperty("actorId", "actor_id", reader),
          actorName = actorName!!,
          actorUsername = actorUsername!!,
          actorAvatar = actorAvatar!!,
          type = type!!,
          publicationId = publicationId,
          commentId = commentId,
          body = body!!,
          isRead = isRead!!,
          createdAt = createdAt,
      )
    } else {
      // The parameter list mirrors the defaults constructor: the twelve properties, then the Int
      // mask and the marker type from Util. id and isRead use primitive types, as declared.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          PhpAppNotificationDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, Long::class.javaObjectType,
          Long::class.javaObjectType, String::class.java, Boolean::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Values still null here are replaced by defaults wherever their mask bits are set. For
      // example, with created_at absent, bit 11 stays set and createdAt takes its declared
      // default, while an explicit JSON null gives null.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          userId ?: throw Util.missingProperty("userId", "user_id", reader),
          actorId ?: throw Util.missingProperty("actorId", "actor_id", reader),
          actorName,
          actorUsername,
          actorAvatar,
          type,
          publicationId,
          commentId,
          body,
          isRead,
          createdAt,
          mask0,
          null,
      )
    }
  }

  /**
   * Writes the keys in declaration order and passes null values to the nullable adapters. Whether
   * a null pair appears in the output depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: PhpAppNotificationDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("actor_id")
    stringAdapter.toJson(writer, value_.actorId)
    writer.name("actor_name")
    stringAdapter.toJson(writer, value_.actorName)
    writer.name("actor_username")
    stringAdapter.toJson(writer, value_.actorUsername)
    writer.name("actor_avatar")
    stringAdapter.toJson(writer, value_.actorAvatar)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("publication_id")
    nullableLongAdapter.toJson(writer, value_.publicationId)
    writer.name("comment_id")
    nullableLongAdapter.toJson(writer, value_.commentId)
    writer.name("body")
    stringAdapter.toJson(writer, value_.body)
    writer.name("is_read")
    booleanAdapter.toJson(writer, value_.isRead)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}
