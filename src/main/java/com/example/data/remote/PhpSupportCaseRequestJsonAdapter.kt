/*
 * Reads and writes PhpSupportCaseRequest as a JSON object with "user_id", "contact", "case_type"
 * and "details". The last three must be present and non-null; otherwise fromJson throws, naming
 * both the property and its JSON key. Only userId has a default, and bit 0 of a mask tracks it.
 * When "user_id" appears the plain constructor is used. When it is absent, the cached defaults
 * constructor builds the object with userId set to null. toJson writes the four keys in the same
 * order as the options.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpSupportCaseRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PhpSupportCaseRequest>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "user_id",
        "contact",
        "case_type",
        "details",
    )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "userId")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "contact")

    @Volatile
    private var constructorRef: Constructor<PhpSupportCaseRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PhpSupportCaseRequest)"

    override fun fromJson(reader: JsonReader): PhpSupportCaseRequest {
        var userId: String? = null
        var contact: String? = null
        var caseType: String? = null
        var details: String? = null
        // A cleared bit marks a defaulted parameter that was present in the JSON.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    userId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                // Throws on a JSON null; the error gives the Kotlin name first and the JSON key
                // second, as in caseType and case_type.
                1 -> contact = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contact", "contact", reader)
                2 -> caseType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("caseType", "case_type", reader)
                3 -> details = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("details", "details", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"contact":"a","case_type":"b","details":"c"} leaves the mask at -1, so this
        // test fails and the defaults constructor supplies userId.
        if (mask == 1.inv()) {
            return PhpSupportCaseRequest(
                userId = userId,
                contact = contact ?: throw Util.missingProperty("contact", "contact", reader),
                caseType = caseType ?: throw Util.missingProperty("caseType", "case_type", reader),
                details = details ?: throw Util.missingProperty("details", "details", reader),
            )
        }
        // Some values are missing: use the synthetic constructor so the class defaults apply.
        val localConstructor: Constructor<PhpSupportCaseRequest> = this.constructorRef
            ?: PhpSupportCaseRequest::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // Required fields are checked in the order contact, caseType, details, so a body missing
        // several of them reports only the first in that order.
        return localConstructor.newInstance(
            userId,
            contact ?: throw Util.missingProperty("contact", "contact", reader),
            caseType ?: throw Util.missingProperty("caseType", "case_type", reader),
            details ?: throw Util.missingProperty("details", "details", reader),
            mask,
            null,
        )
    }

    /**
     * user_id is written even when userId is null; whether it then appears as null or is dropped
     * follows the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: PhpSupportCaseRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        nullableStringAdapter.toJson(writer, value_.userId)
        writer.name("contact")
        stringAdapter.toJson(writer, value_.contact)
        writer.name("case_type")
        stringAdapter.toJson(writer, value_.caseType)
        writer.name("details")
        stringAdapter.toJson(writer, value_.details)
        writer.endObject()
    }
}
