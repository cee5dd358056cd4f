/*
 * Converts PhpMessageKeysRequest to and from JSON. fromJson matches each key by index against
 * options and reads values through per-type delegate adapters. It also keeps a bit mask of which
 * optional fields appeared. It then calls the primary constructor when all of them appeared, or
 * else the Kotlin defaults constructor, which is looked up once by reflection and cached. toJson
 * writes the fields in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpMessageKeysRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpMessageKeysRequest>() {
    /**
     * The order here fixes the indexes that selectName returns, 0 for user_id through 4 for
     * one_time_prekeys, and the when branches in fromJson depend on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id",
            "identity_public_key", "signed_prekey", "signed_prekey_signature", "one_time_prekeys")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "userId")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "signedPrekey")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "oneTimePrekeys")

    /**
     * Filled on the first read that lacks an optional key. Two threads may both see null and both
     * look it up, which only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PhpMessageKeysRequest>? = null

    public override fun fromJson(reader: JsonReader): PhpMessageKeysRequest {
        // Starts with every bit set, and a set bit tells the defaults constructor to use that
        // parameter's declared default.
        var mask = -1
        var userId: String? = null
        var identityPublicKey: String? = null
        var signedPrekey: String? = null
        var signedPrekeySignature: String? = null
        var oneTimePrekeys: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped, and a repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // This is a required field: an explicit JSON null throws here, while an absent
                    // key throws later through missingProperty.
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                            "user_id", reader)
                }
                1 -> {
                    identityPublicKey = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("identityPublicKey", "identity_public_key",
                            reader)
                }
                2 -> {
                    signedPrekey = nullableStringAdapter.fromJson(reader)
                    // Clears bit 2 (0x4), the third parameter, even when the JSON value is null,
                    // so an explicit null is passed instead of the default.
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    signedPrekeySignature = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    oneTimePrekeys = nullableListOfStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffe3 is -1 with bits 2, 3 and 4 cleared, which means all three optional keys were
        // present. For example, JSON with only user_id, identity_public_key and signed_prekey
        // leaves the mask at 0xfffffffb, so it takes the reflective path. There bits 3 and 4,
        // still set, give null defaults for the signature and the prekeys.
        if (mask == 0xffffffe3.toInt()) {
            // All parameters with defaults were present, invoke the constructor directly
            return PhpMessageKeysRequest(
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                identityPublicKey = identityPublicKey ?: throw
                        Util.missingProperty("identityPublicKey", "identity_public_key", reader),
                signedPrekey = signedPrekey,
                signedPrekeySignature = signedPrekeySignature,
                oneTimePrekeys = oneTimePrekeys,
            )
        }
        // Reflectively invoke the synthetic defaults constructor
        @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<PhpMessageKeysRequest> =
                this.constructorRef ?: PhpMessageKeysRequest::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        // The arguments follow the declared parameter order, then the mask, then the null marker
        // that the defaults constructor's signature requires.
        return localConstructor.newInstance(
            userId ?: throw Util.missingProperty("userId", "user_id", reader),
            identityPublicKey ?: throw Util.missingProperty("identityPublicKey",
                    "identity_public_key", reader),
            signedPrekey,
            signedPrekeySignature,
            oneTimePrekeys,
            mask,
            null,
        )
    }

    /**
     * Writes all five names every time. A null optional value comes out as JSON null only when the
     * writer serializes nulls; otherwise its name is dropped.
     */
    public override fun toJson(writer: JsonWriter, value_: PhpMessageKeysRequest?) {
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
        writer.endObject()
    }

    /**
     * The capacity of 43 equals the length of the finished text.
     */
    public override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("PhpMessageKeysRequest").append(')') }
}
