/*
 * Converts JSON objects to and from PhpPublicationDto using Moshi's streaming reader and writer.
 * Reading matches each key against a fixed option table. A key's index in that table is also the
 * constructor parameter's position and its bit in a presence mask. Each value goes to a per-type
 * child adapter before the object is built. When every parameter that has a default was present,
 * the primary constructor is called directly. Otherwise Kotlin's default-arguments constructor is
 * found by reflection once, cached, and passed the mask so that missing values take their
 * defaults. Writing emits all 32 properties under the same keys and in the same order.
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
 * Generated JsonAdapter for PhpPublicationDto.
 */
class PhpPublicationDtoJsonAdapter(moshi: Moshi) : JsonAdapter<PhpPublicationDto>() {

    /**
     * Order matters here. selectName returns a key's position in this list, and both the when
     * branches and the mask bits in fromJson use that position, which must also equal the
     * parameter's position in the PhpPublicationDto constructor. Inserting or moving a key shifts
     * all three. Keys are matched exactly, so a camelCase spelling such as authorId counts as
     * unknown.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "public_code",
        "author_id",
        "author_name",
        "author_username",
        "author_avatar",
        "original_author_id",
        "original_author_name",
        "original_author_username",
        "original_author_avatar",
        "publication_type",
        "text_content",
        "media_url",
        "media_mime",
        "cover_url",
        "cover_mime",
        "overlay_text",
        "overlay_x",
        "overlay_y",
        "overlay_color",
        "editor_crop_mode",
        "link_url",
        "repost_of_publication_id",
        "created_at",
        "likes_count",
        "broken_hearts_count",
        "comments_count",
        "reposts_count",
        "views_count",
        "viewed_by_me",
        "viewer_reaction",
        "mentions"
    )

    /**
     * Requested with the primitive class because id is a non-null Long; the nullable Long and
     * Float adapters below use javaObjectType to get the boxed class instead.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")
    /**
     * The nullable and non-null String adapters are requested with the same Java class, so
     * nullability is enforced by the throws in fromJson rather than by the adapter itself.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "publicCode")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "authorId")
    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType, emptySet(), "overlayX")
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "repostOfPublicationId")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "likesCount")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "viewedByMe")
    /**
     * Types.newParameterizedType builds the List<PhpPublicationMentionDto> type, so Moshi picks an
     * element adapter for mention objects.
     */
    private val listOfPhpPublicationMentionDtoAdapter: JsonAdapter<List<PhpPublicationMentionDto>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, PhpPublicationMentionDto::class.java),
        emptySet(),
        "mentions"
    )

    @Volatile
    private var constructorRef: Constructor<PhpPublicationDto>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PhpPublicationDto)"

    /**
     * Each local keeps the last value seen for its key, so a duplicated key keeps its final value
     * and clearing its mask bit twice changes nothing. Primitive locals start at 0 or false only
     * as placeholders, which the constructor replaces with the property's default when the key is
     * absent.
     */
    override fun fromJson(reader: JsonReader): PhpPublicationDto? {
        // Bits cleared for each defaulted parameter that was present in the JSON
        var mask0 = -1

        var id: Long? = null
        var publicCode: String? = null
        var authorId: String? = null
        var authorName: String? = null
        var authorUsername: String? = null
        var authorAvatar: String? = null
        var originalAuthorId: String? = null
        var originalAuthorName: String? = null
        var originalAuthorUsername: String? = null
        var originalAuthorAvatar: String? = null
        var publicationType: String? = null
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
        var repostOfPublicationId: Long? = null
        var createdAt: String? = null
        var likesCount: Int = 0
        var brokenHeartsCount: Int = 0
        var commentsCount: Int = 0
        var repostsCount: Int = 0
        var viewsCount: Int = 0
        var viewedByMe: Boolean = false
        var viewerReaction: String? = null
        var mentions: List<PhpPublicationMentionDto>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their whole value, including nested
                    // objects or arrays, so extra fields in the payload don't fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // id has no default, so its mask bit is never cleared. A JSON null throws
                    // here, while an absent key is caught only at construction.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    publicCode = nullableStringAdapter.fromJson(reader)
                    // Clearing the bit marks the key as present even when its value is null, so an
                    // explicit null replaces whatever default the constructor would apply.
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    // authorId, like id, has no default and leaves bit 2 set.
                    authorId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authorId", "author_id", reader)
                }
                3 -> {
                    authorName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    authorUsername = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    authorAvatar = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    originalAuthorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    originalAuthorName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    originalAuthorUsername = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    originalAuthorAvatar = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    // publication_type may be absent and then takes its default, but an explicit
                    // JSON null still throws because the property is a non-null String.
                    publicationType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publicationType", "publication_type", reader)
                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    textContent = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2048.inv()
                }
                12 -> {
                    mediaUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4096.inv()
                }
                13 -> {
                    mediaMime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8192.inv()
                }
                14 -> {
                    coverUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16384.inv()
                }
                15 -> {
                    coverMime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32768.inv()
                }
                16 -> {
                    overlayText = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 65536.inv()
                }
                17 -> {
                    overlayX = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and 131072.inv()
                }
                18 -> {
                    overlayY = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and 262144.inv()
                }
                19 -> {
                    overlayColor = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 524288.inv()
                }
                20 -> {
                    editorCropMode = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1048576.inv()
                }
                21 -> {
                    linkUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2097152.inv()
                }
                22 -> {
                    repostOfPublicationId = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 4194304.inv()
                }
                23 -> {
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8388608.inv()
                }
                24 -> {
                    // A null count throws. An absent key leaves the placeholder 0 and its bit set,
                    // so the constructor's default is used instead.
                    likesCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("likesCount", "likes_count", reader)
                    mask0 = mask0 and 16777216.inv()
                }
                25 -> {
                    brokenHeartsCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("brokenHeartsCount", "broken_hearts_count", reader)
                    mask0 = mask0 and 33554432.inv()
                }
                26 -> {
                    commentsCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("commentsCount", "comments_count", reader)
                    mask0 = mask0 and 67108864.inv()
                }
                27 -> {
                    repostsCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("repostsCount", "reposts_count", reader)
                    mask0 = mask0 and 134217728.inv()
                }
                28 -> {
                    viewsCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("viewsCount", "views_count", reader)
                    mask0 = mask0 and 268435456.inv()
                }
                29 -> {
                    // false is only a placeholder here; the real value or the default always
                    // replaces it.
                    viewedByMe = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("viewedByMe", "viewed_by_me", reader)
                    mask0 = mask0 and 536870912.inv()
                }
                30 -> {
                    viewerReaction = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1073741824.inv()
                }
                31 -> {
                    // Bit 31 is the sign bit, so 2 to the power 31 can't be written as a positive
                    // Int literal. Masking with Int.MAX_VALUE clears exactly that bit. A null
                    // mentions value throws.
                    mentions = listOfPhpPublicationMentionDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mentions", "mentions", reader)
                    mask0 = mask0 and Int.MAX_VALUE
                }
            }
        }
        // The object must be closed after the loop so the reader sits past it for any enclosing
        // array or object.
        reader.endObject()

        // Bits 0 and 2 belong to id and authorId and are never cleared, so 5 (binary 101) means
        // every defaulted key was present and no reflection is needed. For example, if only
        // likes_count is missing, bit 24 stays set, mask0 is 16777221, and the reflective path
        // runs.
        if (mask0 == 5) {
            return PhpPublicationDto(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                publicCode = publicCode,
                authorId = authorId ?: throw Util.missingProperty("authorId", "author_id", reader),
                authorName = authorName,
                authorUsername = authorUsername,
                authorAvatar = authorAvatar,
                originalAuthorId = originalAuthorId,
                originalAuthorName = originalAuthorName,
                originalAuthorUsername = originalAuthorUsername,
                originalAuthorAvatar = originalAuthorAvatar,
                publicationType = publicationType as String,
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
                repostOfPublicationId = repostOfPublicationId,
                createdAt = createdAt,
                likesCount = likesCount,
                brokenHeartsCount = brokenHeartsCount,
                commentsCount = commentsCount,
                repostsCount = repostsCount,
                viewsCount = viewsCount,
                viewedByMe = viewedByMe,
                viewerReaction = viewerReaction,
                mentions = mentions as List<PhpPublicationMentionDto>
            )
        } else {
            // The volatile field is read once into a local, so the null check and the later use
            // see the same reference.
            var ctor = constructorRef
            if (ctor == null) {
                // This list must mirror the data class constructor exactly: the 32 property types
                // in order, primitive classes for the non-null Long, Int and Boolean properties,
                // and boxed classes for the nullable Float and Long ones. These are followed by
                // the Int mask and the marker class that Kotlin appends to its default-arguments
                // constructor. Any mismatch makes the lookup throw NoSuchMethodException.
                ctor = PhpPublicationDto::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Float::class.javaObjectType,
                    Float::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Long::class.javaObjectType,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                // The constructor is stored only after a successful lookup, so a failed lookup is
                // retried on the next parse.
                constructorRef = ctor
            }
            // The arguments follow the same order as the lookup. A set bit in mask0 tells the
            // constructor to ignore the passed placeholder or null and use that parameter's
            // default, so an absent publication_type or mentions arrives as null but ends up
            // defaulted. id and authorId are checked first because they have no default. The
            // trailing null fills the marker slot.
            return ctor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                publicCode,
                authorId ?: throw Util.missingProperty("authorId", "author_id", reader),
                authorName,
                authorUsername,
                authorAvatar,
                originalAuthorId,
                originalAuthorName,
                originalAuthorUsername,
                originalAuthorAvatar,
                publicationType,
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
                repostOfPublicationId,
                createdAt,
                likesCount,
                brokenHeartsCount,
                commentsCount,
                repostsCount,
                viewsCount,
                viewedByMe,
                viewerReaction,
                mentions,
                mask0,
                null
            )
        }
    }

    /**
     * Writes every property, null or not, ignoring whether it equals its default. A null value_
     * throws instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: PhpPublicationDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        // Keys are written as literal strings here, not taken from options, so renaming a key
        // means changing it in both places.
        longAdapter.toJson(writer, value_.id)
        writer.name("public_code")
        nullableStringAdapter.toJson(writer, value_.publicCode)
        writer.name("author_id")
        stringAdapter.toJson(writer, value_.authorId)
        writer.name("author_name")
        nullableStringAdapter.toJson(writer, value_.authorName)
        writer.name("author_username")
        nullableStringAdapter.toJson(writer, value_.authorUsername)
        writer.name("author_avatar")
        nullableStringAdapter.toJson(writer, value_.authorAvatar)
        writer.name("original_author_id")
        nullableStringAdapter.toJson(writer, value_.originalAuthorId)
        writer.name("original_author_name")
        nullableStringAdapter.toJson(writer, value_.originalAuthorName)
        writer.name("original_author_username")
        nullableStringAdapter.toJson(writer, value_.originalAuthorUsername)
        writer.name("original_author_avatar")
        nullableStringAdapter.toJson(writer, value_.originalAuthorAvatar)
        writer.name("publication_type")
        stringAdapter.toJson(writer, value_.publicationType)
        writer.name("text_content")
        nullableStringAdapter.toJson(writer, value_.textContent)
        writer.name("media_url")
        nullableStringAdapter.toJson(writer, value_.mediaUrl)
        writer.name("media_mime")
        nullableStringAdapter.toJson(writer, value_.mediaMime)
        writer.name("cover_url")
        nullableStringAdapter.toJson(writer, value_.coverUrl)
        writer.name("cover_mime")
        nullableStringAdapter.toJson(writer, value_.coverMime)
        writer.name("overlay_text")
        nullableStringAdapter.toJson(writer, value_.overlayText)
        writer.name("overlay_x")
        nullableFloatAdapter.toJson(writer, value_.overlayX)
        writer.name("overlay_y")
        nullableFloatAdapter.toJson(writer, value_.overlayY)
        writer.name("overlay_color")
        nullableStringAdapter.toJson(writer, value_.overlayColor)
        writer.name("editor_crop_mode")
        nullableStringAdapter.toJson(writer, value_.editorCropMode)
        writer.name("link_url")
        nullableStringAdapter.toJson(writer, value_.linkUrl)
        writer.name("repost_of_publication_id")
        nullableLongAdapter.toJson(writer, value_.repostOfPublicationId)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value_.createdAt)
        writer.name("likes_count")
        intAdapter.toJson(writer, value_.likesCount)
        writer.name("broken_hearts_count")
        intAdapter.toJson(writer, value_.brokenHeartsCount)
        writer.name("comments_count")
        intAdapter.toJson(writer, value_.commentsCount)
        writer.name("reposts_count")
        intAdapter.toJson(writer, value_.repostsCount)
        writer.name("views_count")
        intAdapter.toJson(writer, value_.viewsCount)
        writer.name("viewed_by_me")
        booleanAdapter.toJson(writer, value_.viewedByMe)
        writer.name("viewer_reaction")
        nullableStringAdapter.toJson(writer, value_.viewerReaction)
        writer.name("mentions")
        // The list goes through the same parameterized adapter used for reading, so the mention
        // elements are written in the form fromJson reads back.
        listOfPhpPublicationMentionDtoAdapter.toJson(writer, value_.mentions)
        writer.endObject()
    }
}
