/*
 * Reads and writes PhpMessageKeysDto, a user's key bundle, as a JSON object using Moshi. fromJson
 * gathers values into locals and marks the optional keys it sees in mask0. It then builds the
 * object through the primary constructor or a cached defaults constructor. toJson writes the six
 * keys back in options order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ReturnTypeCanBeNotNullable", "USELESS_CAST", "UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "RemoveRedundantQualifierName", "unused")
public class PhpMessageKeysDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpMessageKeysDto>() {
  /**
   * The index of each key here is the when branch number in fromJson, so both must change
   * together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id",
      "identity_public_key", "signed_prekey", "signed_prekey_signature", "one_time_prekeys",
      "updated_at")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "signedPrekey")

  /**
   * one_time_prekeys is read as a JSON array of strings, and a null array stays null.
   */
  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "oneTimePrekeys")

  @Volatile
  private var constructorRef: Constructor<PhpMessageKeysDto>? = null


  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PhpMessageKeysDto").append(')') }

  @Suppress("LongMethod", "MagicNumber")
  override fun fromJson(reader: JsonReader): PhpMessageKeysDto? {
    var userId: String? = null
    var identityPublicKey: String? = null
    var signedPrekey: String? = null
    var signedPrekeySignature: String? = null
    var oneTimePrekeys: List<String>? = null
    var updatedAt: String? = null
    // Each cleared bit marks a defaulted property that was present in the JSON.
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
          // user_id and identity_public_key must be non-null strings: a JSON null throws at once,
          // while an absent key throws only after the object ends.
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
        }
        1 -> {
          identityPublicKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("identityPublicKey",
              "identity_public_key", reader)
        }
        2 -> {
          signedPrekey = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFB.toInt()
        }
        3 -> {
          signedPrekeySignature = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFF7.toInt()
        }
        4 -> {
          oneTimePrekeys = nullableListOfStringAdapter.fromJson(reader)
          // An explicit null clears bit 4 too, so "one_time_prekeys": null yields a null list,
          // while a missing key yields the emptyList() default.
          mask0 = mask0 and 0xFFFFFFEF.toInt()
        }
        5 -> {
          updatedAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFDF.toInt()
        }
      }
    }
    reader.endObject()
    // All defaulted properties were present, so the primary constructor can be used.
    if (mask0 == 0xFFFFFFC3.toInt()) {
      return PhpMessageKeysDto(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        identityPublicKey = identityPublicKey ?: throw Util.missingProperty("identityPublicKey",
            "identity_public_key", reader),
        signedPrekey = signedPrekey,
        signedPrekeySignature = signedPrekeySignature,
        oneTimePrekeys = oneTimePrekeys,
        updatedAt = updatedAt
      )
    } else {
      // Use the synthetic defaults constructor so missing properties get their default values.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          PhpMessageKeysDto::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java,
          List::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing mask0 and null fill the Int and marker parameters named in the lookup, and
      // the six values must follow its order.
      return localConstructor.newInstance(userId ?: throw Util.missingProperty("userId", "user_id",
          reader), identityPublicKey ?: throw Util.missingProperty("identityPublicKey",
          "identity_public_key", reader), signedPrekey, signedPrekeySignature, oneTimePrekeys,
          updatedAt, mask0, null)
    }
  }

  /**
   * Nulls in the four optional properties are passed to the adapters as they are, and the writer's
   * serializeNulls setting decides whether they appear.
   */
  override fun toJson(writer: JsonWriter, value_: PhpMessageKeysDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("identity_public_key")
    stringAdapter.toJson(writer, value_.identityPublicKey)
    writer.name("signed_prekey")
    nullableStringAdapter.toJson(writer, value_.signedPrekey)
    writer.name("signed_prekey_signature")
    nullableStringAdapter.toJson(writer, value_.signedPrekeySignature)
    writer.name("one_time_prekeys")
    nullableListOfStringAdapter.toJson(writer, value_.oneTimePrekeys)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}
