/*
 * Converts between JSON objects with snake_case keys and PhpPublicationCommentDto, which has
 * thirteen properties. fromJson matches each key against the options table and decodes it with one
 * of five shared Moshi adapters. It also keeps a bit mask of which parameters with defaults were
 * seen. It then calls either the primary constructor or, when a defaulted key was absent, a
 * reflected constructor that takes the mask and fills in defaults. toJson writes the same thirteen
 * keys back in table order, and the reflected constructor is looked up once and cached in a
 * volatile field shared by all calls.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhpPublicationCommentDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PhpPublicationCommentDto>() {

    /**
     * The position of each name is the index selectName returns, so this order must match the when
     * branches in fromJson: index 0 is id and index 12 is viewer_reaction.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "publication_id", "user_id", "user_name", "user_username", "user_avatar",
        "parent_comment_id", "comment_text", "created_at", "likes_count", "dislikes_count",
        "replies_count", "viewer_reaction"
    )
    /**
     * Long::class.java is the primitive type, so the call sites reject a null result for id and
     * publication_id with unexpectedNull instead of storing it.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")
    private val stringNullableAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "userName")
    /**
     * The boxed Long type lets parent_comment_id decode to null, unlike id and publication_id.
     */
    private val longNullableAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "parentCommentId")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "likesCount")

    @Volatile
    private var constructorRef: Constructor<PhpPublicationCommentDto>? = null

    /**
     * The capacity of 46 equals the length of the fixed string appended below.
     */
    override fun toString(): String = buildString(capacity = 46) {
        append("GeneratedJsonAdapter(PhpPublicationCommentDto)")
    }

    override fun fromJson(reader: JsonReader): PhpPublicationCommentDto {
        var id: Long? = null
        var publicationId: Long? = null
        var userId: String? = null
        var userName: String? = null
        var userUsername: String? = null
        var userAvatar: String? = null
        var parentCommentId: Long? = null
        var commentText: String? = null
        var createdAt: String? = null
        // These zeros are only placeholders; when a count key is absent its mask bit stays set and
        // the constructor uses its own default instead.
        var likesCount = 0
        var dislikesCount = 0
        var repliesCount = 0
        var viewerReaction: String? = null
        // A cleared bit marks a parameter with a default value that was present in the JSON
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value; a required key given an explicit
                // null fails here, while a missing one fails later with missingProperty.
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> publicationId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publicationId", "publication_id", reader)
                2 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                // Parameter n clears bit 1 shl n; bits 0x1 to 0x4 belong to id, publication_id and
                // user_id, which have no defaults, so only 0x8 through 0x1000 are ever cleared.
                3 -> { userName = stringNullableAdapter.fromJson(reader); mask = mask and 0x8.inv() }
                4 -> { userUsername = stringNullableAdapter.fromJson(reader); mask = mask and 0x10.inv() }
                5 -> { userAvatar = stringNullableAdapter.fromJson(reader); mask = mask and 0x20.inv() }
                6 -> { parentCommentId = longNullableAdapter.fromJson(reader); mask = mask and 0x40.inv() }
                // comment_text has a default but is non-nullable, so an explicit null throws,
                // while an absent key leaves bit 0x80 set so the default applies.
                7 -> { commentText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("commentText", "comment_text", reader); mask = mask and 0x80.inv() }
                8 -> { createdAt = stringNullableAdapter.fromJson(reader); mask = mask and 0x100.inv() }
                9 -> { likesCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("likesCount", "likes_count", reader); mask = mask and 0x200.inv() }
                10 -> { dislikesCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dislikesCount", "dislikes_count", reader); mask = mask and 0x400.inv() }
                11 -> { repliesCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("repliesCount", "replies_count", reader); mask = mask and 0x800.inv() }
                12 -> { viewerReaction = stringNullableAdapter.fromJson(reader); mask = mask and 0x1000.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Every defaulted parameter was present, so the primary constructor can be used directly
        if (mask == -8185) {
            // Clearing bits 0x8 through 0x1000 removes 0x1FF8 = 8184 from -1, giving -8185;
            // commentText is non-null here because its bit is cleared only after a non-null read.
            return PhpPublicationCommentDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                publicationId = publicationId ?: throw Util.missingProperty("publicationId", "publication_id", reader),
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                userName = userName,
                userUsername = userUsername,
                userAvatar = userAvatar,
                parentCommentId = parentCommentId,
                commentText = commentText as String,
                createdAt = createdAt,
                likesCount = likesCount,
                dislikesCount = dislikesCount,
                repliesCount = repliesCount,
                viewerReaction = viewerReaction
            )
        }
        // The thirteen property types, then an Int mask and the marker type, select Kotlin's
        // default-argument constructor; the primitive and boxed types must match exactly or
        // getDeclaredConstructor throws NoSuchMethodException.
        val currentConstructorRef = constructorRef ?: PhpPublicationCommentDto::class.java.getDeclaredConstructor(
            Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
            String::class.java, String::class.java, String::class.java,
            String::class.java, Long::class.javaObjectType, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        // Values for absent defaulted keys are placeholders that the constructor ignores because
        // their bits are set. For example, JSON with only id, publication_id, user_id and
        // comment_text clears just 0x80, giving mask -129. The trailing null fills the marker
        // parameter.
        return currentConstructorRef.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            publicationId ?: throw Util.missingProperty("publicationId", "publication_id", reader),
            userId ?: throw Util.missingProperty("userId", "user_id", reader),
            userName,
            userUsername,
            userAvatar,
            parentCommentId,
            commentText,
            createdAt,
            likesCount,
            dislikesCount,
            repliesCount,
            viewerReaction,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: PhpPublicationCommentDto?) {
        // A null DTO is refused rather than written as JSON null.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        // All thirteen keys are written on every call in options order; for null nullable
        // properties, whether the key appears follows the writer's serializeNulls setting.
        writer.name("id"); longAdapter.toJson(writer, value.id)
        writer.name("publication_id"); longAdapter.toJson(writer, value.publicationId)
        writer.name("user_id"); stringAdapter.toJson(writer, value.userId)
        writer.name("user_name"); stringNullableAdapter.toJson(writer, value.userName)
        writer.name("user_username"); stringNullableAdapter.toJson(writer, value.userUsername)
        writer.name("user_avatar"); stringNullableAdapter.toJson(writer, value.userAvatar)
        writer.name("parent_comment_id"); longNullableAdapter.toJson(writer, value.parentCommentId)
        writer.name("comment_text"); stringAdapter.toJson(writer, value.commentText)
        writer.name("created_at"); stringNullableAdapter.toJson(writer, value.createdAt)
        writer.name("likes_count"); intAdapter.toJson(writer, value.likesCount)
        writer.name("dislikes_count"); intAdapter.toJson(writer, value.dislikesCount)
        writer.name("replies_count"); intAdapter.toJson(writer, value.repliesCount)
        writer.name("viewer_reaction"); stringNullableAdapter.toJson(writer, value.viewerReaction)
        writer.endObject()
    }
}
