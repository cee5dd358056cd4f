/*
 * Converts JSON objects with snake_case keys to PhpUserDto and back for Moshi. fromJson reads keys
 * in any order into local variables and throws when any of the four required strings is null or
 * absent. It also records in a bit mask which of the nine optional fields appeared. If all nine
 * appeared, it calls the constructor directly; otherwise it passes the mask to Kotlin's
 * default-argument constructor, found by reflection and cached, so absent fields take the class's
 * defaults. toJson writes all thirteen keys in one fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpUserDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpUserDto>() {
    /**
     * The index of each name here is the branch number in fromJson's when, so reordering or
     * inserting a name must be matched in those branches and in the mask bits they clear.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "username", "name",
        "email", "avatar_url", "bio", "birth_date", "fcm_token", "is_following", "is_blocked",
        "is_private", "followers_count", "following_count")

    /**
     * One adapter per value type is shared by every field of that type, so the four required
     * strings all go through this instance.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "avatarUrl")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isFollowing")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "followersCount")

    @Volatile
    private var constructorRef: Constructor<PhpUserDto>? = null

    /**
     * The capacity of 32 is exactly the length of GeneratedJsonAdapter(PhpUserDto).
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("PhpUserDto").append(')')
    }

    override fun fromJson(reader: JsonReader): PhpUserDto {
        var id: String? = null
        var username: String? = null
        var name: String? = null
        var email: String? = null
        var avatarUrl: String? = null
        var bio: String? = null
        var birthDate: String? = null
        var fcmToken: String? = null
        var isFollowing: Boolean? = null
        var isBlocked: Boolean? = null
        var isPrivate: Boolean? = null
        var followersCount: Int? = null
        var followingCount: Int? = null
        // All 32 bits start set. Each optional field that appears clears its own bit, from
        // avatarUrl at bit 4 to followingCount at bit 12, while bits 0 to 3 for the required
        // fields stay set. A set bit tells the default-argument constructor to use that
        // parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null falls through to the elvis and throws at once, naming both the
                    // Kotlin property and the JSON key.
                    id = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    username = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("username", "username", reader)
                }
                2 -> {
                    name = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("name", "name", reader)
                }
                3 -> {
                    email = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("email", "email", reader)
                }
                4 -> {
                    // An explicit null still clears the bit, so the field becomes null rather than
                    // its default; a repeated key just overwrites the earlier value.
                    avatarUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    bio = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    birthDate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    fcmToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    isFollowing = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    isBlocked = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    isPrivate = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    followersCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    followingCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                -1 -> {
                    // Keys not in options make selectName return -1; both the name and its value
                    // are skipped, so extra server fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffe00f is -1 with bits 4 to 12 cleared, which only happens when all nine optional
        // keys were read. Example: a body lacking only bio leaves bit 5 set, so mask0 is
        // 0xffffe02f and the else branch runs.
        if (mask0 == 0xffffe00f.toInt()) {
            // The required fields are checked again because they may be absent rather than null,
            // and that case throws a missing-property error instead.
            return PhpUserDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                username = username ?: throw Util.missingProperty("username", "username", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                email = email ?: throw Util.missingProperty("email", "email", reader),
                avatarUrl = avatarUrl,
                bio = bio,
                birthDate = birthDate,
                fcmToken = fcmToken,
                isFollowing = isFollowing,
                isBlocked = isBlocked,
                isPrivate = isPrivate,
                followersCount = followersCount,
                followingCount = followingCount
            )
        } else {
            // The parameter types must match the 13 properties in order, followed by the int mask
            // and the marker type that Kotlin appends to its default-argument constructor; any
            // change to the class's properties has to be mirrored here.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    PhpUserDto::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Boolean::class.javaObjectType,
                        Boolean::class.javaObjectType,
                        Boolean::class.javaObjectType,
                        Int::class.javaObjectType,
                        Int::class.javaObjectType,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    ).also { this.constructorRef = it }
                // mask0 is passed unchanged and the trailing null fills the marker slot; arguments
                // whose bit is still set are ignored in favour of their defaults.
                return localConstructor.newInstance(
                    id ?: throw Util.missingProperty("id", "id", reader),
                    username ?: throw Util.missingProperty("username", "username", reader),
                    name ?: throw Util.missingProperty("name", "name", reader),
                    email ?: throw Util.missingProperty("email", "email", reader),
            avatarUrl,
                    bio,
                    birthDate,
                    fcmToken,
                    isFollowing,
                    isBlocked,
                    isPrivate,
                    followersCount,
                    followingCount,
                    mask0,
                    null
                )
            }
    }

    /**
     * A null value is rejected instead of written; to write null, callers must wrap the adapter
     * with nullSafe(), as the message says.
     */
    override fun toJson(writer: JsonWriter, value: PhpUserDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are always written in this order whatever order they were read in, and optional
        // fields are written even when null; whether a null name and value reach the output
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("username")
        stringAdapter.toJson(writer, value.username)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("avatar_url")
        nullableStringAdapter.toJson(writer, value.avatarUrl)
        writer.name("bio")
        nullableStringAdapter.toJson(writer, value.bio)
        writer.name("birth_date")
        nullableStringAdapter.toJson(writer, value.birthDate)
        writer.name("fcm_token")
        nullableStringAdapter.toJson(writer, value.fcmToken)
        writer.name("is_following")
        nullableBooleanAdapter.toJson(writer, value.isFollowing)
        writer.name("is_blocked")
        nullableBooleanAdapter.toJson(writer, value.isBlocked)
        writer.name("is_private")
        nullableBooleanAdapter.toJson(writer, value.isPrivate)
        writer.name("followers_count")
        nullableIntAdapter.toJson(writer, value.followersCount)
        writer.name("following_count")
        nullableIntAdapter.toJson(writer, value.followingCount)
        writer.endObject()
    }
}
