/*
 * Converts between JSON objects and PhpStoryDto for Moshi, mapping 32 snake_case names to the
 * DTO's properties in one fixed order. That order indexes the options table, the read mask and the
 * constructor arguments alike. fromJson reads the object once into local variables and records in
 * a bit mask which defaulted properties it saw. It then builds the DTO with the primary
 * constructor when every defaulted property was read, and otherwise with Kotlin's default-argument
 * constructor, found once by reflection and cached. toJson writes every property back under the
 * same names in the same order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Apart from the sub-adapters fetched once from the given Moshi instance, the only mutable state
 * is the cached reflective constructor.
 */
class PhpStoryDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PhpStoryDto>() {
    /**
     * Order matters: selectName returns the position of the matched name, that position picks the
     * when branch in fromJson, and for positions 2 to 31 it is also the mask bit cleared on
     * reading. Adding or reordering a name must shift all of these and the constructor argument
     * order together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "author_id", "author_name",
            "author_username", "author_avatar", "original_author_id", "original_author_name",
            "original_author_username", "original_author_avatar", "story_type", "text_content",
            "media_url", "media_mime", "cover_url", "cover_mime", "overlay_text", "overlay_x",
            "overlay_y", "overlay_color", "editor_crop_mode", "link_url", "repost_of_story_id",
            "expires_at", "created_at", "likes_count", "reactions_count", "replies_count",
            "reposts_count", "views_count", "viewed_by_me", "viewer_reaction", "mentions")

    /**
     * Looked up by the primitive class, unlike nullableLongAdapter, which uses the boxed class so
     * that a JSON null can be read as null.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "id")

    /**
     * Used for author_id and story_type. This is the same String lookup as nullableStringAdapter,
     * so non-null values are enforced only by the elvis throws in fromJson.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "authorId")

    /**
     * Shared by every optional text field, both when reading and when writing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "authorName")

    /**
     * Boxed Float so that overlay_x and overlay_y can be null or absent and stay null.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
            emptySet(), "overlayX")

    /**
     * Boxed Long so that repost_of_story_id may be null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "repostOfStoryId")

    /**
     * Shared by the five count fields; a null result from it is treated as an error, never as
     * zero.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "likesCount")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "viewedByMe")

    /**
     * Built from a parameterized List<PhpStoryMentionDto> type, so each element is decoded by
     * whatever adapter this Moshi instance holds for PhpStoryMentionDto.
     */
    private val listOfPhpStoryMentionDtoAdapter: JsonAdapter<List<PhpStoryMentionDto>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, PhpStoryMentionDto::class.java),
            emptySet(), "mentions")

    @Volatile
    private var constructorRef: Constructor<PhpStoryDto>? = null

    /**
     * A capacity of 33 is the exact result length: 21 for the prefix, 11 for the type name, 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("PhpStoryDto").append(')') }

    /**
     * Reads one JSON object. id and author_id have no defaults: if either is absent, a
     * missingProperty exception is thrown after the loop, and if either is JSON null,
     * unexpectedNull is thrown at once. Every other name may be absent. A repeated name overwrites
     * the earlier value, because each branch simply assigns, and unknown names are skipped.
     */
    override fun fromJson(reader: JsonReader): PhpStoryDto {
        // id and authorId stay null until read, so their absence can be detected once the loop
        // ends.
        var id: Long? = null
        var authorId: String? = null
        var authorName: String? = null
        var authorUsername: String? = null
        var authorAvatar: String? = null
        var originalAuthorId: String? = null
        var originalAuthorName: String? = null
        var originalAuthorUsername: String? = null
        var originalAuthorAvatar: String? = null
        var storyType: String? = null
        var textContent: String? = null
        var mediaUrl: String? = null
        var mediaMime: String? = null
        var coverUrl: String? = null
        var coverMime: String? = null
        var overlayText: String? = null
        var overlayX: Float? = null
        var overlayY: Float? = null
        var overlayColor: String? = null
        var editorCropMode: String? = null
        var linkUrl: String? = null
        var repostOfStoryId: Long? = null
        var expiresAt: String? = null
        var createdAt: String? = null
        // These zero and false values are placeholders only: when a count or the flag is absent,
        // its mask bit stays set and the constructor applies the DTO's own default instead of this
        // value.
        var likesCount: Int? = 0
        var reactionsCount: Int? = 0
        var repliesCount: Int? = 0
        var repostsCount: Int? = 0
        var viewsCount: Int? = 0
        var viewedByMe: Boolean? = false
        var viewerReaction: String? = null
        // mentions starts null; the fast path runs only after it was read non-null, and otherwise
        // the null is passed with bit 31 set so the default applies.
        var mentions: List<PhpStoryMentionDto>? = null
        // Each set bit marks a property with a default that was not read; bit n is option n.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName matches the next name against the pre-encoded options and returns its
            // index, or -1 without consuming the name, so the -1 branch can drop it with skipName.
            when (reader.selectName(options)) {
                // Required properties own no mask bit, so bits 0 and 1 of mask0 are never cleared.
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                // Like id, an explicit null for author_id aborts the parse instead of leaving the
                // value unset.
                1 -> authorId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authorId",
                        "author_id", reader)
                // For nullable fields an explicit JSON null is stored and still clears the bit, so
                // the DTO gets null rather than its declared default.
                2 -> {
                    authorName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    authorUsername = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    authorAvatar = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    originalAuthorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    originalAuthorName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    originalAuthorUsername = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    originalAuthorAvatar = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    // story_type has a default but may not be null: when absent, the default is
                    // used, but an explicit null aborts the parse.
                    storyType = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("storyType", "story_type", reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> {
                    textContent = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
                11 -> {
                    mediaUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 11).inv()
                }
                12 -> {
                    mediaMime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 12).inv()
                }
                13 -> {
                    coverUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 13).inv()
                }
                14 -> {
                    coverMime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 14).inv()
                }
                15 -> {
                    overlayText = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 15).inv()
                }
                16 -> {
                    // Overlay coordinates are taken as read, with no range check here.
                    overlayX = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 16).inv()
                }
                17 -> {
                    overlayY = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 17).inv()
                }
                18 -> {
                    overlayColor = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 18).inv()
                }
                19 -> {
                    editorCropMode = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 19).inv()
                }
                20 -> {
                    linkUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 20).inv()
                }
                21 -> {
                    repostOfStoryId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 21).inv()
                }
                22 -> {
                    expiresAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 22).inv()
                }
                23 -> {
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 23).inv()
                }
                24 -> {
                    // The counts, viewed_by_me and mentions follow the same rule: absence falls
                    // back to the default, but null throws.
                    likesCount = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("likesCount", "likes_count", reader)
                    mask0 = mask0 and (1 shl 24).inv()
                }
                25 -> {
                    reactionsCount = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("reactionsCount", "reactions_count", reader)
                    mask0 = mask0 and (1 shl 25).inv()
                }
                26 -> {
                    repliesCount = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("repliesCount", "replies_count", reader)
                    mask0 = mask0 and (1 shl 26).inv()
                }
                27 -> {
                    repostsCount = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("repostsCount", "reposts_count", reader)
                    mask0 = mask0 and (1 shl 27).inv()
                }
                28 -> {
                    viewsCount = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("viewsCount", "views_count", reader)
                    mask0 = mask0 and (1 shl 28).inv()
                }
                29 -> {
                    viewedByMe = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("viewedByMe", "viewed_by_me", reader)
                    mask0 = mask0 and (1 shl 29).inv()
                }
                30 -> {
                    viewerReaction = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 30).inv()
                }
                31 -> {
                    // Bit 31 is the sign bit: (1 shl 31).inv() is 0x7FFFFFFF, so clearing it is
                    // what makes mask0 non-negative.
                    mentions = listOfPhpStoryMentionDtoAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("mentions", "mentions", reader)
                    mask0 = mask0 and (1 shl 31).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, including any nested object or array, so
                    // the reader stays aligned on the next name.
                    reader.skipValue()
                }
            }
        }
        // This succeeds only because the loop consumed every member, including the unknown ones it
        // skipped.
        reader.endObject()
        // 0x3 means only the two required bits remain, so all 30 defaulted names were present and
        // no reflection is needed. Example: a payload lacking only viewer_reaction leaves bit 30
        // set, so mask0 is 0x40000003 and control falls through to the synthetic constructor.
        if (mask0 == 0x3) {
            // On this path every cleared bit proves that its property was read, and non-null ones
            // were checked when read, so these casts cannot meet a missing or null value.
            return PhpStoryDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                authorId = authorId ?: throw Util.missingProperty("authorId", "author_id", reader),
                authorName = authorName,
                authorUsername = authorUsername,
                authorAvatar = authorAvatar,
                originalAuthorId = originalAuthorId,
                originalAuthorName = originalAuthorName,
                originalAuthorUsername = originalAuthorUsername,
                originalAuthorAvatar = originalAuthorAvatar,
                storyType = storyType as String,
                textContent = textContent,
                mediaUrl = mediaUrl,
                mediaMime = mediaMime,
                coverUrl = coverUrl,
                coverMime = coverMime,
                overlayText = overlayText,
                overlayX = overlayX,
                overlayY = overlayY,
                overlayColor = overlayColor,
                editorCropMode = editorCropMode,
                linkUrl = linkUrl,
                repostOfStoryId = repostOfStoryId,
                expiresAt = expiresAt,
                createdAt = createdAt,
                likesCount = likesCount as Int,
                reactionsCount = reactionsCount as Int,
                repliesCount = repliesCount as Int,
                repostsCount = repostsCount as Int,
                viewsCount = viewsCount as Int,
                viewedByMe = viewedByMe as Boolean,
                viewerReaction = viewerReaction,
                mentions = mentions as List<PhpStoryMentionDto>
            )
        }
        // Some defaulted properties are absent: use the synthetic constructor that applies defaults.
        val localConstructor: Constructor<PhpStoryDto> = this.constructorRef
                ?: PhpStoryDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        Float::class.javaObjectType, Float::class.javaObjectType, String::class.java,
                        String::class.java, String::class.java, Long::class.javaObjectType,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType, String::class.java, List::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // Calls Kotlin's synthetic default-argument constructor with the 32 property values, then
        // mask0, whose set bits make it ignore the passed value and use the declared default, then
        // null for the DefaultConstructorMarker slot. The cached lookup above must list exactly
        // these parameter types in declaration order, or the lookup or newInstance fails. A
        // missing id or author_id still throws before the call.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            authorId ?: throw Util.missingProperty("authorId", "author_id", reader),
            authorName,
            authorUsername,
            authorAvatar,
            originalAuthorId,
            originalAuthorName,
            originalAuthorUsername,
            originalAuthorAvatar,
            storyType,
            textContent,
            mediaUrl,
            mediaMime,
            coverUrl,
            coverMime,
            overlayText,
            overlayX,
            overlayY,
            overlayColor,
            editorCropMode,
            linkUrl,
            repostOfStoryId,
            expiresAt,
            createdAt,
            likesCount,
            reactionsCount,
            repliesCount,
            repostsCount,
            viewsCount,
            viewedByMe,
            viewerReaction,
            mentions,
            mask0,
            null
        )
    }

    /**
     * Writes all 32 names in options order. Whether null optional values appear in the output
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: PhpStoryDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        writer.name("author_id")
        stringAdapter.toJson(writer, value.authorId)
        writer.name("author_name")
        nullableStringAdapter.toJson(writer, value.authorName)
        writer.name("author_username")
        nullableStringAdapter.toJson(writer, value.authorUsername)
        writer.name("author_avatar")
        nullableStringAdapter.toJson(writer, value.authorAvatar)
        writer.name("original_author_id")
        nullableStringAdapter.toJson(writer, value.originalAuthorId)
        writer.name("original_author_name")
        nullableStringAdapter.toJson(writer, value.originalAuthorName)
        writer.name("original_author_username")
        nullableStringAdapter.toJson(writer, value.originalAuthorUsername)
        writer.name("original_author_avatar")
        nullableStringAdapter.toJson(writer, value.originalAuthorAvatar)
        writer.name("story_type")
        // Written with the non-null adapter, matching the read side, which rejects null for
        // story_type.
        stringAdapter.toJson(writer, value.storyType)
        writer.name("text_content")
        nullableStringAdapter.toJson(writer, value.textContent)
        writer.name("media_url")
        nullableStringAdapter.toJson(writer, value.mediaUrl)
        writer.name("media_mime")
        nullableStringAdapter.toJson(writer, value.mediaMime)
        writer.name("cover_url")
        nullableStringAdapter.toJson(writer, value.coverUrl)
        writer.name("cover_mime")
        nullableStringAdapter.toJson(writer, value.coverMime)
        writer.name("overlay_text")
        nullableStringAdapter.toJson(writer, value.overlayText)
        writer.name("overlay_x")
        nullableFloatAdapter.toJson(writer, value.overlayX)
        writer.name("overlay_y")
        nullableFloatAdapter.toJson(writer, value.overlayY)
        writer.name("overlay_color")
        nullableStringAdapter.toJson(writer, value.overlayColor)
        writer.name("editor_crop_mode")
        nullableStringAdapter.toJson(writer, value.editorCropMode)
        writer.name("link_url")
        nullableStringAdapter.toJson(writer, value.linkUrl)
        writer.name("repost_of_story_id")
        // A null repost id goes through the boxed adapter, so it is written as JSON null and read
        // back as null.
        nullableLongAdapter.toJson(writer, value.repostOfStoryId)
        writer.name("expires_at")
        nullableStringAdapter.toJson(writer, value.expiresAt)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value.createdAt)
        writer.name("likes_count")
        intAdapter.toJson(writer, value.likesCount)
        writer.name("reactions_count")
        intAdapter.toJson(writer, value.reactionsCount)
        writer.name("replies_count")
        intAdapter.toJson(writer, value.repliesCount)
        writer.name("reposts_count")
        intAdapter.toJson(writer, value.repostsCount)
        writer.name("views_count")
        intAdapter.toJson(writer, value.viewsCount)
        writer.name("viewed_by_me")
        booleanAdapter.toJson(writer, value.viewedByMe)
        writer.name("viewer_reaction")
        nullableStringAdapter.toJson(writer, value.viewerReaction)
        writer.name("mentions")
        // An empty mentions list is written as [], not dropped, and reads back as an empty list
        // rather than the default.
        listOfPhpStoryMentionDtoAdapter.toJson(writer, value.mentions)
        writer.endObject()
    }
}
