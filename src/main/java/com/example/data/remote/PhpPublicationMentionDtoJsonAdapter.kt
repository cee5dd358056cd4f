/*
 * Converts PhpPublicationMentionDto to and from JSON with the keys id, username and name. fromJson
 * requires a non-null id and records in a bitmask whether username and name appeared. It uses the
 * plain constructor when both appeared; otherwise a defaults constructor, found reflectively and
 * cached after first use, fills the absent ones with their declared defaults. toJson writes the
 * three keys in order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpPublicationMentionDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpPublicationMentionDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "username", "name")

    /**
     * Used only for id; username and name go through the nullable adapter because JSON null is
     * accepted for them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "username")

    @Volatile
    private var constructorRef: Constructor<PhpPublicationMentionDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PhpPublicationMentionDto)"

    override fun fromJson(reader: JsonReader): PhpPublicationMentionDto {
        var id: String? = null
        var username: String? = null
        var name: String? = null
        // Bit 1 is username and bit 2 is name; both start set, meaning absent.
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
              id = stringAdapter.fromJson(reader) ?:
                  throw Util.unexpectedNull("id", "id", reader)
            }
            1 -> {
              username = nullableStringAdapter.fromJson(reader)
              // A present "username": null clears the bit, so the result holds null rather than
              // the declared default.
              mask = mask and 0xfffffffd.toInt()
            }
            2 -> {
              name = nullableStringAdapter.fromJson(reader)
              mask = mask and 0xfffffffb.toInt()
            }
          }
        }
        reader.endObject()
        // 0xfffffff9 is -1 with bits 1 and 2 cleared. For example, {"id":"a1","name":"N"} gives
        // 0xfffffffd, so the defaults constructor runs and username takes its declared default.
        if (mask == 0xfffffff9.toInt()) {
          // All parameters with defaults are set, invoke the constructor directly
          return PhpPublicationMentionDto(
              id = id ?: throw Util.missingProperty("id", "id", reader),
              username = username,
              name = name)
        } else {
          // Reflectively invoke the synthetic defaults constructor
          val localConstructor = this.constructorRef ?:
              PhpPublicationMentionDto::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
          // id is checked by missingProperty first, so an object lacking id fails before any
          // instance is built.
          return localConstructor.newInstance(
              id ?: throw Util.missingProperty("id", "id", reader),
              username,
              name,
              mask,
              null
          )
        }
    }

    /**
     * Null input is rejected here; wrapping the adapter with nullSafe handles it instead.
     */
    override fun toJson(writer: JsonWriter, value_: PhpPublicationMentionDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
