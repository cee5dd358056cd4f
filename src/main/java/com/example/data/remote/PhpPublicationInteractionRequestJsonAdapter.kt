/*
 * Converts PhpPublicationInteractionRequest to and from a JSON object with snake_case keys, using
 * one Moshi adapter per field type, each obtained once at construction. fromJson reads keys in any
 * order into locals and rejects JSON null for action, publication_id and user_id. It also records
 * in an int bitmask which of the four trailing optional keys appeared. If all four did, it calls
 * the constructor directly; otherwise it calls a defaults constructor found by reflection and
 * cached in constructorRef. toJson writes all seven keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpPublicationInteractionRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PhpPublicationInteractionRequest>() {
    /**
     * The position of each name is the index selectName returns, so this order must match the
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("action",
        "publication_id", "user_id", "reaction", "comment_text", "parent_comment_id",
        "comment_id")

    /**
     * Shared by action and user_id; the trailing string is only a label for error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "action")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
        emptySet(), "publicationId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "reaction")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "parentCommentId")

    /**
     * Cached defaults constructor, volatile so a value stored by one thread is seen by others;
     * concurrent first calls at worst each look it up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<PhpPublicationInteractionRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PhpPublicationInteractionRequest)"

    override fun fromJson(reader: JsonReader): PhpPublicationInteractionRequest {
        var action: String? = null
        var publicationId: Long? = null
        var userId: String? = null
        var reaction: String? = null
        var commentText: String? = null
        var parentCommentId: Long? = null
        var commentId: Long? = null
        // Bit i stands for constructor parameter i, and all bits start set, meaning absent; only
        // bits 3 to 6 are ever cleared.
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
              // A JSON null is rejected here at once, while an absent key is caught after
              // endObject by missingProperty.
              action = stringAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("action", "action", reader)
            }
            1 -> {
              publicationId = longAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("publicationId", "publication_id", reader)
            }
            2 -> {
              userId = stringAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("userId", "user_id", reader)
            }
            3 -> {
              reaction = nullableStringAdapter.fromJson(reader)
              // Clears bit 3, reaction's parameter position; a present key whose value is null
              // still clears it, so null is passed instead of a default.
              mask = mask and 0xfffffff7.toInt()
            }
            4 -> {
              commentText = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xffffffef.toInt()
            }
            5 -> {
              parentCommentId = nullableLongAdapter.fromJson(reader)
              mask = mask and 0xffffffdf.toInt()
            }
            6 -> {
              commentId = nullableLongAdapter.fromJson(reader)
              mask = mask and 0xffffffbf.toInt()
            }
          }
        }
        reader.endObject()
        // 0xffffff87 is -1 with bits 3 through 6 cleared, so it matches only when all four
        // optional keys appeared. For example, a body lacking only comment_id leaves bit 6 set,
        // giving 0xffffffc7, and the reflective branch runs.
        if (mask == 0xffffff87.toInt()) {
          // All parameters with defaults are set, invoke the constructor directly
          return PhpPublicationInteractionRequest(
              action = action ?: throw Util.missingProperty("action", "action", reader),
              publicationId = publicationId ?: throw Util.missingProperty("publicationId",
              "publication_id", reader), userId = userId ?: throw
              Util.missingProperty("userId", "user_id", reader),
              reaction = reaction,
              commentText = commentText,
              parentCommentId = parentCommentId,
              commentId = commentId)
        } else {
          // Reflectively invoke the synthetic defaults constructor
          @Suppress("UNCHECKED_CAST")
          val localConstructor = this.constructorRef ?:
              PhpPublicationInteractionRequest::class.java.getDeclaredConstructor(String::class.java,
              Long::class.java, String::class.java, String::class.java, String::class.java,
              Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
          // Arguments follow parameter order, then the mask, then null for the marker; where a bit
          // is set, the Kotlin defaults constructor substitutes that parameter's default.
          return localConstructor.newInstance(
              action ?: throw Util.missingProperty("action", "action", reader),
              publicationId ?: throw Util.missingProperty("publicationId", "publication_id",
              reader),
              userId ?: throw Util.missingProperty("userId", "user_id", reader),
              reaction,
              commentText,
              parentCommentId,
              commentId,
              mask,
              null
          )
        }
    }

    /**
     * Every property is written, including null optional ones, whose output depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: PhpPublicationInteractionRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("action")
        stringAdapter.toJson(writer, value_.action)
        writer.name("publication_id")
        longAdapter.toJson(writer, value_.publicationId)
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("reaction")
        nullableStringAdapter.toJson(writer, value_.reaction)
        writer.name("comment_text")
        nullableStringAdapter.toJson(writer, value_.commentText)
        writer.name("parent_comment_id")
        nullableLongAdapter.toJson(writer, value_.parentCommentId)
        writer.name("comment_id")
        nullableLongAdapter.toJson(writer, value_.commentId)
        writer.endObject()
    }
}
