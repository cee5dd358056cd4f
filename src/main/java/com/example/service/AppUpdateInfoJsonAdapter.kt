/*
 * Converts AppUpdateInfo to and from a JSON object with Moshi. Adapters for each field type are
 * looked up once from the Moshi instance at construction. fromJson gathers each key into a
 * nullable local and builds the object at the end, while toJson writes all six keys in the order
 * of options.
 */
package com.example.service

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AppUpdateInfoJsonAdapter(moshi: Moshi) : JsonAdapter<AppUpdateInfo>() {
    /**
     * The order of these names fixes the branch indices that fromJson matches on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("version", "version_code", "title", "changelog", "apk_url", "force")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "version")

    /**
     * The boxed Integer type lets versionCode stay null; it is the only field read without a null
     * check.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "versionCode")

    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "changelog")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "force")

    override fun toString(): String = buildString(35) { append("GeneratedJsonAdapter(").append("AppUpdateInfo").append(')') }

    override fun fromJson(reader: JsonReader): AppUpdateInfo {
        var version: String? = null
        var versionCode: Int? = null
        var title: String? = null
        var changelog: List<String>? = null
        var apkUrl: String? = null
        var force: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the index of the key in options, or -1 for an unlisted key, whose
            // name and value are then skipped.
            when (reader.selectName(options)) {
                // An explicit JSON null for version, title, changelog, apk_url or force throws
                // instead of falling back to the default.
                0 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version", reader)

                1 -> versionCode = nullableIntAdapter.fromJson(reader)

                2 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title", reader)

                3 -> changelog = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("changelog", "changelog", reader)

                4 -> apkUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apkUrl", "apk_url", reader)

                5 -> force = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("force", "force", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys take the same defaults as the data class, e.g. {"version":"1.2","extra":5}
        // gives version "1.2", title "Nova atualizacao", an empty changelog, apkUrl "" and force
        // false.
        return AppUpdateInfo(
            version = version ?: "",
            versionCode = versionCode,
            title = title ?: "Nova atualizacao",
            changelog = changelog ?: emptyList(),
            apkUrl = apkUrl ?: "",
            force = force ?: false,
        )
    }

    /**
     * Fields are written under their JSON names, so apkUrl becomes apk_url and versionCode becomes
     * version_code.
     */
    override fun toJson(writer: JsonWriter, value_: AppUpdateInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        stringAdapter.toJson(writer, value_.version)
        writer.name("version_code")
        nullableIntAdapter.toJson(writer, value_.versionCode)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("changelog")
        listOfStringAdapter.toJson(writer, value_.changelog)
        writer.name("apk_url")
        stringAdapter.toJson(writer, value_.apkUrl)
        writer.name("force")
        booleanAdapter.toJson(writer, value_.force)
        writer.endObject()
    }
}
