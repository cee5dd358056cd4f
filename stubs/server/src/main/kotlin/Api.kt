// Stand-in for the app's PHP backend: in-memory data and every endpoint of PhpApiService (same paths and JSON names).
package stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }
fun stamp(ms: Long = System.currentTimeMillis()): String = synchronized(fmt) { fmt.format(Date(ms)) }
fun now() = System.currentTimeMillis()

class User(val id: String, var username: String, var name: String, var email: String) {
    var avatarUrl: String? = null; var bio = ""; var birthDate = ""; var fcmToken: String? = null
    var isPrivate = false; var deletionRequested = false
    var callMode = "EVERYONE"; var callAllowed = listOf<String>()
    var keys: Map<String, Any?>? = null
    val seq = Api.id("user")
}

class Conv(val id: Long, val a: String, val b: String) { val msgs = mutableListOf<Msg>() }

class Msg(
    val id: Long, val conv: Conv, val clientId: String?, val sender: String, val receiver: String, val type: String,
    val payload: String?, val mediaUrl: String?, val mediaMime: String?, val mediaSize: Long?, val encVersion: String?,
    val nonce: String?, val replyTo: Long?,
) {
    val createdAt = stamp(); var status = "SENT"
    var deliveredAt: String? = null; var readAt: String? = null; var mediaDownloadedAt: String? = null
    val hiddenFor = mutableSetOf<String>()
}

class Call(val callId: String, val caller: String, val receiver: String, val type: String) {
    val created = now(); var status = "RINGING"; var acceptedAt = 0L; var duration = 0
    var sdpOffer: String? = null; var sdpAnswer: String? = null; var callerIce: String? = null; var receiverIce: String? = null
    val hiddenFor = mutableSetOf<String>()
}

/** A publication or a story: content fields under their JSON names plus the interactions on it. */
class Post(val id: Long, val author: String, val fields: MutableMap<String, Any?>, val repostOf: Long?, val originalAuthor: String?) {
    val createdAt = stamp(); val code = Api.code()
    var mentions = listOf<String>(); var expires = Long.MAX_VALUE
    val reactions = LinkedHashMap<String, String>(); val views = LinkedHashMap<String, String>()
    val replies = mutableListOf<Triple<String, String, String>>()
}

class Comment(val id: Long, val pub: Long, val user: String, val parent: Long?, val text: String) {
    val createdAt = stamp(); val reactions = LinkedHashMap<String, String>()
}

class Notif(val id: Long, val user: String, val actor: String, val type: String, val pub: Long?, val comment: Long?, val body: String) {
    val createdAt = stamp(); var read = false
}

class SupportSession(val id: Long, val token: String, var contact: String, var assigned: String?) {
    val createdAt = stamp(); var updatedAt = createdAt; var status = "ABERTO"; var visitor: String? = null
}

class SupportMsg(val id: Long, val session: Long, val senderType: String, val senderUser: String?, val type: String,
                 val body: String, val mediaUrl: String, val mediaMime: String, val mediaSize: Long) { val createdAt = stamp() }

private val LIKE_ACTIONS = setOf("REACTION", "REACT", "TOGGLE_REACTION", "LIKE", "DISLIKE")
private val COMMENT_REACTIONS = setOf("COMMENT_REACTION", "COMMENT_REACT", "REACT_COMMENT", "COMMENT_LIKE", "COMMENT_DISLIKE")

object Api {
    private val ids = HashMap<String, Long>()
    fun id(kind: String): Long = ids.merge(kind, 1L, Long::plus)!!
    fun code(): String = (1..8).map { "abcdefghijkmnpqrstuvwxyz23456789".random() }.joinToString("")

    val users = LinkedHashMap<String, User>()
    val follows = LinkedHashSet<Pair<String, String>>()
    val blocks = LinkedHashSet<Pair<String, String>>()
    val calls = LinkedHashMap<String, Call>()
    val convs = LinkedHashMap<Long, Conv>()
    val pubs = LinkedHashMap<Long, Post>()
    val comments = LinkedHashMap<Long, Comment>()
    val stories = LinkedHashMap<Long, Post>()
    val notifs = mutableListOf<Notif>()
    val sessions = LinkedHashMap<String, SupportSession>()
    val supportMsgs = mutableListOf<SupportMsg>()
    val cases = mutableListOf<Map<String, Any?>>()
    val deletionRequests = mutableListOf<Map<String, Any?>>()
    private val supportUsername = System.getenv("PRIMEGRAN_SUPPORT_USERNAME") ?: "suporte"

    // ---- users, follows, blocks ----
    fun following(a: String, b: String) = (a to b) in follows
    fun blocked(a: String, b: String) = (a to b) in blocks
    fun canSee(viewer: String, author: String) = viewer == author ||
        (!blocked(viewer, author) && !blocked(author, viewer) && (users[author]?.isPrivate != true || following(viewer, author)))
    fun name(id: String?) = users[id]?.name ?: ""
    fun uname(id: String?) = users[id]?.username ?: ""
    fun avatar(id: String?) = users[id]?.avatarUrl ?: ""
    fun supportAccount() = users.values.firstOrNull { it.username.equals(supportUsername, true) && !it.deletionRequested }

    fun userDto(u: User, viewer: String? = null) = linkedMapOf(
        "id" to u.id, "username" to u.username, "name" to u.name, "email" to u.email, "avatar_url" to u.avatarUrl,
        "bio" to u.bio, "birth_date" to u.birthDate, "fcm_token" to u.fcmToken,
        "is_following" to (viewer != null && following(viewer, u.id)), "is_blocked" to (viewer != null && blocked(viewer, u.id)),
        "is_private" to u.isPrivate, "followers_count" to follows.count { it.second == u.id },
        "following_count" to follows.count { it.first == u.id },
    )

    private fun autoUser(id: String, username: String, name: String, email: String) =
        users.getOrPut(id) { User(id, username, name, email) }

    private fun user(id: String) = users[id] ?: throw Fail("Usuário não encontrado")

    private fun userList(viewer: String, filter: (User) -> Boolean) =
        users.values.filter { it.id != viewer && !it.deletionRequested && !blocked(viewer, it.id) && filter(it) }

    private fun profileChanged(user: String, action: String) =
        emit(mapOf("type" to "profile_changed", "user_id" to user, "action" to action))

    // ---- notifications ----
    private fun notify(to: String, actor: String, type: String, pub: Long? = null, comment: Long? = null, body: String = "") {
        if (to == actor || !users.containsKey(to) || blocked(to, actor)) return
        val n = Notif(id("notif"), to, actor, type, pub, comment, body)
        notifs += n
        emit(mapOf("type" to "notification_changed", "user_id" to to, "notification_id" to n.id, "action" to "created"), listOf(to))
    }

    private fun unnotify(actor: String, type: String, pub: Long?, comment: Long? = null) =
        notifs.removeIf { it.actor == actor && it.type == type && it.pub == pub && it.comment == comment && !it.read }

    private fun notifDto(n: Notif) = linkedMapOf(
        "id" to n.id, "user_id" to n.user, "actor_id" to n.actor, "actor_name" to name(n.actor), "actor_username" to uname(n.actor),
        "actor_avatar" to avatar(n.actor), "type" to n.type, "publication_id" to n.pub, "comment_id" to n.comment,
        "body" to n.body, "is_read" to n.read, "created_at" to n.createdAt,
    )

    private fun mentionedIn(text: String): List<String> = Regex("@([A-Za-z0-9_.]+)").findAll(text)
        .mapNotNull { m -> users.values.firstOrNull { it.username.equals(m.groupValues[1], true) }?.id }.distinct().toList()

    // ---- calls ----
    private fun callFrame(c: Call, action: String) = mapOf(
        "type" to "call_changed", "user_id" to c.caller, "call_id" to c.callId, "action" to action, "status" to c.status,
        "caller_id" to c.caller, "receiver_id" to c.receiver, "call_type" to c.type, "caller_name" to name(c.caller),
        "caller_avatar" to avatar(c.caller),
    )

    private fun setCallStatus(c: Call, status: String, duration: Int = 0) {
        if (status == "ACCEPTED" && c.acceptedAt == 0L) c.acceptedAt = now()
        if (status != "ACCEPTED" && c.status == "ACCEPTED" && c.acceptedAt > 0) c.duration = ((now() - c.acceptedAt) / 1000).toInt()
        if (duration > 0) c.duration = duration
        val changed = c.status != status
        c.status = status
        if (changed) emit(callFrame(c, status.lowercase()), listOf(c.caller, c.receiver))
    }

    private fun callAllowed(receiver: User, caller: String) = when (receiver.callMode.uppercase()) {
        "EVERYONE", "TODOS", "" -> true
        "NOBODY", "NINGUEM" -> false
        else -> caller in receiver.callAllowed ||
            (receiver.callMode.uppercase().contains("FOLLOW") && (following(receiver.id, caller) || following(caller, receiver.id)))
    }

    private fun callPrivacyDto(u: User) = mapOf("user_id" to u.id, "mode" to u.callMode, "allowed_user_ids" to u.callAllowed)

    private fun historyDto(c: Call) = linkedMapOf(
        "call_id" to c.callId, "caller_id" to c.caller, "receiver_id" to c.receiver, "call_type" to c.type, "status" to c.status,
        "duration_seconds" to c.duration, "created_at" to stamp(c.created),
        "caller_name" to name(c.caller), "caller_username" to uname(c.caller), "caller_avatar" to avatar(c.caller),
        "receiver_name" to name(c.receiver), "receiver_username" to uname(c.receiver), "receiver_avatar" to avatar(c.receiver),
    )

    // ---- chat ----
    private fun conv(x: String, y: String, create: Boolean = false): Conv? =
        convs.values.firstOrNull { (it.a == x && it.b == y) || (it.a == y && it.b == x) }
            ?: if (create) Conv(id("conv"), minOf(x, y), maxOf(x, y)).also { convs[it.id] = it } else null

    private fun findMsg(id: Long) = convs.values.firstNotNullOfOrNull { c -> c.msgs.firstOrNull { it.id == id } }

    private fun msgDto(m: Msg) = linkedMapOf(
        "id" to m.id, "conversation_id" to m.conv.id, "client_message_id" to m.clientId, "sender_id" to m.sender,
        "receiver_id" to m.receiver, "message_type" to m.type, "encrypted_payload" to m.payload, "media_url" to m.mediaUrl,
        "media_mime" to m.mediaMime, "media_size" to m.mediaSize, "encryption_version" to m.encVersion, "nonce" to m.nonce,
        "status" to m.status, "reply_to_message_id" to m.replyTo, "created_at" to m.createdAt, "delivered_at" to m.deliveredAt,
        "read_at" to m.readAt, "media_downloaded_at" to m.mediaDownloadedAt,
    )

    private fun msgFrame(c: Conv, from: String, to: String, id: Long?, action: String, m: Msg? = null) = mapOf(
        "type" to "message_changed", "sender_id" to from, "receiver_id" to to, "conversation_id" to c.id, "message_id" to id,
        "action" to action, "sender_name" to m?.let { name(it.sender) }, "message_type" to m?.type,
        "sender_avatar" to m?.let { avatar(it.sender) },
    )

    private fun markDelivered(list: List<Msg>) = list.filter { it.deliveredAt == null }.onEach {
        it.deliveredAt = stamp(); if (it.status == "SENT") it.status = "DELIVERED"
    }

    private fun uploadReply(p: P, kind: String, owner: String, typeKey: String, type: String?): Map<String, Any?> {
        val (url, mime, size) = p.saveUpload(kind, owner)
        return mapOf("media_url" to url, "media_mime" to mime, "media_size" to size, typeKey to (type?.uppercase() ?: typeOfMime(mime)))
    }

    // ---- publications and stories ----
    private fun P.content(typeKey: String, type: String) = linkedMapOf<String, Any?>(
        typeKey to type, "text_content" to s("text_content", "content_text", "text"), "media_url" to s("media_url"),
        "media_mime" to s("media_mime"), "cover_url" to s("cover_url"), "cover_mime" to s("cover_mime"),
        "overlay_text" to s("overlay_text"), "overlay_x" to d("overlay_x", 0.5), "overlay_y" to d("overlay_y", 0.5),
        "overlay_color" to (sn("overlay_color") ?: "#FFFFFF"), "editor_crop_mode" to s("editor_crop_mode"),
        "link_url" to s("link_url", "target_url"),
    )

    private fun checkContent(f: Map<String, Any?>, type: String) {
        val blank = { k: String -> f[k]?.toString().isNullOrBlank() }
        if (type != "TEXT" && blank("media_url")) throw Fail("Envie a mídia antes de publicar")
        if (type == "TEXT" && blank("text_content") && blank("media_url") && blank("link_url")) throw Fail("Escreva algo para publicar")
    }

    private fun postDto(p: Post, viewer: String?, story: Boolean): Map<String, Any?> {
        val d = LinkedHashMap<String, Any?>()
        d["id"] = p.id
        if (!story) d["public_code"] = p.code
        d["author_id"] = p.author; d["author_name"] = name(p.author); d["author_username"] = uname(p.author); d["author_avatar"] = avatar(p.author)
        d["original_author_id"] = p.originalAuthor; d["original_author_name"] = name(p.originalAuthor)
        d["original_author_username"] = uname(p.originalAuthor); d["original_author_avatar"] = avatar(p.originalAuthor)
        d.putAll(p.fields)
        d[if (story) "repost_of_story_id" else "repost_of_publication_id"] = p.repostOf
        if (story) d["expires_at"] = stamp(p.expires)
        d["created_at"] = p.createdAt
        d["likes_count"] = p.reactions.values.count { it == "LIKE" }
        val all = if (story) stories.values else pubs.values
        if (story) {
            d["reactions_count"] = p.reactions.size; d["replies_count"] = p.replies.size
        } else {
            d["broken_hearts_count"] = p.reactions.values.count { it == "DISLIKE" || it == "BROKEN_HEART" }
            d["comments_count"] = comments.values.count { it.pub == p.id }
        }
        d["reposts_count"] = all.count { it.repostOf == p.id }
        d["views_count"] = p.views.keys.count { it != p.author }
        d["viewed_by_me"] = viewer != null && viewer in p.views
        d["viewer_reaction"] = p.reactions[viewer]
        d["mentions"] = p.mentions.mapNotNull { users[it] }.map { mapOf("id" to it.id, "username" to it.username, "name" to it.name) }
        return d
    }

    private fun pubDto(p: Post, viewer: String?) = postDto(p, viewer, false)
    private fun storyDto(p: Post, viewer: String?) = postDto(p, viewer, true)

    private fun pub(id: Long, viewer: String) = pubs[id]?.takeIf { canSee(viewer, it.author) } ?: throw Fail("Publicação não encontrada")

    private fun story(id: Long, viewer: String): Post {
        purgeStories()
        return stories[id]?.takeIf { canSee(viewer, it.author) } ?: throw Fail("Story não encontrado")
    }

    private fun purgeStories() = stories.values.removeIf { it.expires <= now() }

    private fun toggle(map: MutableMap<String, String>, user: String, reaction: String): Boolean =
        if (map[user] == reaction) { map.remove(user); false } else { map[user] = reaction; true }

    private fun pubChanged(user: String, id: Long?, action: String) =
        emit(mapOf("type" to "publication_changed", "user_id" to user, "publication_id" to id, "action" to action))

    private fun storyChanged(user: String, id: Long?, action: String) =
        emit(mapOf("type" to "story_changed", "user_id" to user, "story_id" to id, "action" to action))

    private fun commentDto(c: Comment, viewer: String?) = linkedMapOf(
        "id" to c.id, "publication_id" to c.pub, "user_id" to c.user, "user_name" to name(c.user), "user_username" to uname(c.user),
        "user_avatar" to avatar(c.user), "parent_comment_id" to c.parent, "comment_text" to c.text, "created_at" to c.createdAt,
        "likes_count" to c.reactions.values.count { it == "LIKE" }, "dislikes_count" to c.reactions.values.count { it != "LIKE" },
        "replies_count" to comments.values.count { it.parent == c.id }, "viewer_reaction" to c.reactions[viewer],
    )

    private fun deleteComment(id: Long) {
        comments.values.filter { it.parent == id }.forEach { deleteComment(it.id) }
        comments.remove(id)
        notifs.removeIf { it.comment == id }
    }

    private fun repost(src: Post, user: String, story: Boolean, hours: Int): Post {
        val target = if (story) stories else pubs
        val original = src.repostOf?.let { target[it] } ?: src
        if (original.author == user) throw Fail("Você não pode republicar sua própria publicação")
        if (target.values.any { it.repostOf == original.id && it.author == user && it.expires > now() }) throw Fail("Você já republicou isto")
        val copy = Post(id(if (story) "story" else "pub"), user, LinkedHashMap(original.fields), original.id, original.author)
        if (story) copy.expires = now() + hours.coerceIn(1, 168) * 3_600_000L
        target[copy.id] = copy
        return copy
    }

    // ---- support ----
    private fun session(token: String) = sessions[token] ?: throw Fail("Sessão de suporte não encontrada")

    private fun sessionDto(s: SupportSession) = linkedMapOf(
        "session_id" to s.id, "session_token" to s.token, "contact" to s.contact, "assigned_support_user_id" to s.assigned,
        "status" to s.status, "created_at" to s.createdAt, "updated_at" to s.updatedAt,
    )

    private fun supportMsgDto(m: SupportMsg) = linkedMapOf(
        "id" to m.id, "session_id" to m.session, "sender_type" to m.senderType, "sender_user_id" to m.senderUser,
        "message_type" to m.type, "body" to m.body, "media_url" to m.mediaUrl, "media_mime" to m.mediaMime,
        "media_size" to m.mediaSize, "created_at" to m.createdAt,
    )

    private fun supportChanged(s: SupportSession, action: String) {
        val frame = mapOf(
            "type" to "support_chat_changed", "session_token" to s.token, "session_channel" to "support_session:${s.token}",
            "session_id" to s.id, "support_user_id" to s.assigned, "action" to action,
        )
        val users = setOfNotNull(s.visitor, s.assigned)
        later { Hub.sendSocks(Hub.socks.values.filter { s.token in it.tokens || it.user in users }, frame) }
    }

    private fun P.feed(defLimit: Int, filter: (Post) -> Boolean): List<Map<String, Any?>> {
        val viewer = s("user_id")
        val limit = l("limit").toInt().takeIf { it > 0 }?.coerceAtMost(200) ?: defLimit
        return pubs.values.reversed().filter { canSee(viewer, it.author) && filter(it) }
            .drop(l("offset").toInt().coerceAtLeast(0)).take(limit).map { pubDto(it, viewer) }
    }

    private infix fun String.api(h: P.() -> Any?): Pair<String, P.() -> Any?> = this to h

    val endpoints: Map<String, P.() -> Any?> = linkedMapOf(
        "register.php" api {
            val id = s("id"); val username = s("username"); val email = s("email")
            if (id.isEmpty() || username.isEmpty() || email.isEmpty()) throw Fail("Parâmetros obrigatórios ausentes")
            if (users.values.any { it.username.equals(username, true) && it.id != id }) throw Fail("Este usuario ja esta em uso")
            if (users.values.any { it.email.equals(email, true) && it.id != id }) throw Fail("Este e-mail ja esta em uso")
            val u = users[id]?.also { u -> u.name = s("name"); sn("fcm_token")?.let { u.fcmToken = it } }
                ?: User(id, username, s("name"), email).also { u ->
                    u.avatarUrl = sn("avatar_url"); u.bio = s("bio"); u.birthDate = s("birth_date"); u.fcmToken = sn("fcm_token")
                    users[id] = u
                }
            Reply(userDto(u), "Usuário registrado com sucesso")
        },
        "get_realtime_config.php" api { mapOf("ws_url" to "ws://${ctx.host() ?: "127.0.0.1"}/realtime") },
        "check_auth_email.php" api {
            val email = req("email", msg = "E-mail obrigatório")
            val u = users.values.firstOrNull { it.email.equals(email, true) }
            val blocked = u?.deletionRequested == true
            Reply(mapOf("available" to (u == null), "blocked" to blocked), if (blocked) "E-mail bloqueado. Fale com o suporte." else "")
        },
        "profile.php" api { userDto(users[req("user_id", msg = "user_id ausente")] ?: throw Fail("Usuário não encontrado")) },
        "update_profile.php" api {
            val u = user(req("user_id"))
            val username = req("username", msg = "Informe o nome de usuário").lowercase()
            if (!username.matches(Regex("[a-z0-9_.]{3,30}"))) throw Fail("Nome de usuário inválido")
            if (users.values.any { it.username.equals(username, true) && it.id != u.id }) throw Fail("Este usuario ja esta em uso")
            u.username = username; u.name = req("name", msg = "Informe o nome"); u.bio = s("bio")
            sn("avatar_url")?.let { u.avatarUrl = it }
            profileChanged(u.id, "updated")
            Reply(userDto(u), "Perfil atualizado")
        },
        "update_account_privacy.php" api {
            val u = user(req("user_id"))
            if (!has("is_private")) throw Fail("Parâmetros obrigatórios ausentes")
            u.isPrivate = b("is_private", false)
            profileChanged(u.id, "privacy")
            Reply(userDto(u), if (u.isPrivate) "Conta privada" else "Conta pública")
        },
        "upload_avatar.php" api {
            val u = user(req("user_id"))
            val (url, mime, _) = saveUpload("avatar", u.id)
            if (!mime.startsWith("image/")) { deleteUpload(url); throw Fail("Envie uma imagem") }
            deleteUpload(u.avatarUrl)
            u.avatarUrl = url
            profileChanged(u.id, "avatar")
            Reply(userDto(u), "Foto atualizada")
        },
        "get_call_privacy.php" api { callPrivacyDto(user(req("user_id"))) },
        "update_call_privacy.php" api {
            val u = user(req("user_id"))
            u.callMode = req("mode").uppercase(); u.callAllowed = list("allowed_user_ids").distinct()
            Reply(callPrivacyDto(u), "Privacidade de chamadas atualizada")
        },
        "initiate_call.php" api {
            val caller = s("caller_id"); val receiver = s("receiver_id"); val type = sn("call_type") ?: "VIDEO"
            if (caller.isEmpty() || receiver.isEmpty()) throw Fail("IDs incompletos")
            val cu = users[caller] ?: autoUser(caller, caller, "Chamador", "$caller@app.local")
            val ru = users[receiver] ?: autoUser(receiver, receiver, "Recebedor", "$receiver@app.local")
            if (blocked(receiver, caller) || !callAllowed(ru, caller)) throw Fail("Este usuário não aceita chamadas suas")
            var callId: String
            do callId = "call_${now() / 1000}_${UUID.randomUUID().toString().replace("-", "")}" while (calls.containsKey(callId))
            val c = Call(callId, caller, receiver, type).also { calls[callId] = it }
            emit(callFrame(c, "started"), listOf(caller, receiver))
            Reply(mapOf("call_id" to callId, "caller_name" to cu.name, "caller_avatar" to (cu.avatarUrl ?: ""), "status" to "RINGING"),
                "Chamada registrada com sucesso")
        },
        "check_pending_calls.php" api {
            val user = req("user_id", msg = "User ID ausente")
            calls.values.filter { it.receiver == user && it.status in setOf("RINGING", "RINGING_DEVICE") && it.created >= now() - 300_000 }
                .sortedByDescending { it.created }.take(1).map {
                    linkedMapOf("call_id" to it.callId, "caller_id" to it.caller, "caller_name" to (users[it.caller]?.name ?: "Chamador"),
                        "caller_avatar" to avatar(it.caller), "caller_username" to uname(it.caller), "call_type" to it.type, "status" to it.status)
                }
        },
        "check_call_status.php" api {
            val c = calls[req("call_id", msg = "Call ID ausente")] ?: throw Fail("Chamada não encontrada")
            mapOf("call_id" to c.callId, "status" to c.status)
        },
        "answer_call.php" api {
            calls[s("call_id")]?.let { c ->
                sn("sdp_answer", "sdp")?.let { c.sdpAnswer = it }
                sn("receiver_ice", "candidate")?.let { c.receiverIce = (c.receiverIce ?: "") + it + "\n" }
                setCallStatus(c, "ACCEPTED")
            }
            Reply(null, extra = mapOf("status" to "ACCEPTED"))
        },
        "end_call.php" api {
            val status = sn("status") ?: "ENDED"
            val callId = s("call_id"); val user = s("user_id")
            when {
                callId.isNotEmpty() -> calls[callId]?.let { setCallStatus(it, status, l("duration_seconds").toInt()) }
                user.isNotEmpty() -> calls.values.filter { (it.caller == user || it.receiver == user) && it.status in setOf("RINGING", "RINGING_DEVICE", "ACCEPTED") }
                    .forEach { setCallStatus(it, status) }
            }
            Reply(null)
        },
        "get_call_history.php" api {
            val user = req("user_id")
            calls.values.filter { (it.caller == user || it.receiver == user) && user !in it.hiddenFor }
                .sortedByDescending { it.created }.take(100).map { historyDto(it) }
        },
        "clear_call_history.php" api {
            val user = req("user_id")
            calls.values.filter { it.caller == user || it.receiver == user }.forEach { it.hiddenFor += user }
            mapOf("status" to "CLEARED")
        },
        "delete_call_history.php" api {
            val user = req("user_id")
            val c = calls[req("call_id")]?.takeIf { it.caller == user || it.receiver == user } ?: throw Fail("Chamada não encontrada")
            c.hiddenFor += user
            mapOf("status" to "DELETED")
        },
        "notify_ringing.php" api {
            calls[s("call_id")]?.takeIf { it.status == "RINGING" }?.let { setCallStatus(it, "RINGING_DEVICE") }
            Reply(null)
        },
        "webrtc_signal.php" api {
            val callId = req("call_id", msg = "call_id obrigatório")
            val c = calls[callId]
            val sdp = s("sdp"); val cand = s("candidate")
            val action = s("action")
            fun signal(to: (Call) -> String) = c?.let { emit(callFrame(it, action), listOf(to(it))) }
            when (action) {
                "send_offer" -> { c?.sdpOffer = sdp; signal { it.receiver }; Reply(null, "Offer gravado") }
                "send_answer" -> { c?.let { it.sdpAnswer = sdp; setCallStatus(it, "ACCEPTED") }; signal { it.caller }; Reply(null, "Answer gravado") }
                "add_caller_ice" -> { c?.let { it.callerIce = (it.callerIce ?: "") + cand + "\n" }; signal { it.receiver }; Reply(null, "ICE do chamador adicionado") }
                "add_receiver_ice" -> { c?.let { it.receiverIce = (it.receiverIce ?: "") + cand + "\n" }; signal { it.caller }; Reply(null, "ICE do recebedor adicionado") }
                "get_signals" -> c?.let {
                    linkedMapOf("call_id" to it.callId, "status" to it.status, "sdp_offer" to it.sdpOffer, "sdp_answer" to it.sdpAnswer,
                        "caller_ice" to it.callerIce, "receiver_ice" to it.receiverIce)
                } ?: throw Fail("Chamada não encontrada")
                else -> throw Fail("Ação de sinalização inválida")
            }
        },
        "update_message_keys.php" api {
            val u = user(req("user_id"))
            u.keys = linkedMapOf("user_id" to u.id, "identity_public_key" to req("identity_public_key"), "signed_prekey" to sn("signed_prekey"),
                "signed_prekey_signature" to sn("signed_prekey_signature"), "one_time_prekeys" to list("one_time_prekeys"), "updated_at" to stamp())
            Reply(mapOf("status" to "SAVED"), "Chaves atualizadas")
        },
        "get_message_keys.php" api { users[req("user_id")]?.keys ?: throw Fail("Chaves não encontradas") },
        "get_conversations.php" api {
            val user = req("user_id")
            convs.values.filter { user == it.a || user == it.b }.mapNotNull { c ->
                val peer = if (c.a == user) c.b else c.a
                val visible = c.msgs.filter { user !in it.hiddenFor }
                val last = visible.lastOrNull() ?: return@mapNotNull null
                linkedMapOf<String, Any?>(
                    "conversation_id" to c.id, "peer_id" to peer, "peer_name" to name(peer).ifEmpty { "Usuario" },
                    "peer_username" to uname(peer), "peer_avatar" to avatar(peer),
                    "unread_count" to visible.count { it.receiver == user && it.readAt == null },
                    "last_message_id" to last.id, "last_sender_id" to last.sender, "last_message_type" to last.type,
                    "last_encrypted_payload" to last.payload, "last_nonce" to last.nonce, "last_media_url" to last.mediaUrl,
                    "last_created_at" to last.createdAt, "updated_at" to last.createdAt,
                )
            }.sortedByDescending { it["last_message_id"] as Long }
        },
        "get_messages.php" api {
            val user = req("user_id"); val peer = req("peer_id")
            val c = conv(user, peer)
            val limit = l("limit").toInt().takeIf { it > 0 }?.coerceAtMost(200) ?: 50
            val after = l("after_id"); val before = l("before_id")
            var list = c?.msgs?.filter { user !in it.hiddenFor }.orEmpty()
            if (b("only_unread", false)) list = list.filter { it.receiver == user && it.readAt == null }
            val page = when {
                after > 0 -> list.filter { it.id > after }.take(limit)
                before > 0 -> list.filter { it.id < before }.takeLast(limit)
                else -> list.takeLast(limit)
            }
            val first = page.firstOrNull()?.id ?: if (after > 0) after + 1 else 0
            if (c != null) markDelivered(c.msgs.filter { it.receiver == user }).lastOrNull()?.let {
                emit(msgFrame(c, it.sender, user, it.id, "delivered"), listOf(user, peer))
            }
            mapOf("conversation_id" to (c?.id ?: 0L), "messages" to page.map { msgDto(it) }, "has_more_before" to list.any { it.id < first })
        },
        "send_message.php" api {
            val sender = req("sender_id"); val receiver = req("receiver_id")
            if (sender == receiver) throw Fail("Destinatário inválido")
            val clientId = sn("client_message_id")
            conv(sender, receiver)?.msgs?.firstOrNull { clientId != null && it.clientId == clientId && it.sender == sender }?.let {
                return@api Reply(msgDto(it), "Mensagem já enviada")
            }
            if (blocked(receiver, sender)) throw Fail("Você não pode enviar mensagens para este usuário")
            if (blocked(sender, receiver)) throw Fail("Desbloqueie este usuário para enviar mensagens")
            val payload = sn("encrypted_payload"); val media = sn("media_url")
            if (payload == null && media == null) throw Fail("Mensagem vazia")
            val c = conv(sender, receiver, create = true)!!
            val m = Msg(id("msg"), c, clientId, sender, receiver, (sn("message_type") ?: "TEXT").uppercase(), payload, media,
                sn("media_mime"), if (media != null) l("media_size") else null, sn("encryption_version") ?: "v1", sn("nonce"),
                ln("reply_to_message_id")?.takeIf { it > 0 })
            c.msgs += m
            emit(msgFrame(c, sender, receiver, m.id, "sent", m), listOf(sender, receiver))
            Reply(msgDto(m), "Mensagem enviada")
        },
        "upload_message_media.php" api { uploadReply(this, "msg", req("user_id"), "message_type", sn("message_type")) },
        "mark_messages_read.php" api {
            val user = req("user_id"); val peer = req("peer_id"); val upTo = ln("up_to_message_id") ?: Long.MAX_VALUE
            val c = conv(user, peer)
            val read = c?.msgs?.filter { it.receiver == user && it.readAt == null && it.id <= upTo }.orEmpty()
            read.forEach { it.readAt = stamp(); it.deliveredAt = it.deliveredAt ?: it.readAt; it.status = "READ" }
            if (c != null && read.isNotEmpty()) emit(msgFrame(c, user, peer, read.last().id, "read"), listOf(user, peer))
            Reply(mapOf("status" to "READ"), "${read.size} mensagens lidas")
        },
        "mark_message_delivered.php" api {
            val user = req("user_id")
            val m = findMsg(l("message_id"))?.takeIf { it.receiver == user } ?: throw Fail("Mensagem não encontrada")
            if (markDelivered(listOf(m)).isNotEmpty()) emit(msgFrame(m.conv, m.sender, m.receiver, m.id, "delivered"), listOf(m.sender, m.receiver))
            mapOf("status" to m.status)
        },
        "delete_message_media.php" api {
            val user = req("user_id")
            val m = findMsg(l("message_id"))?.takeIf { it.sender == user || it.receiver == user } ?: throw Fail("Mensagem não encontrada")
            if (m.receiver != user) throw Fail("Somente o destinatário pode apagar a mídia")
            if (m.mediaDownloadedAt == null) {
                deleteUpload(m.mediaUrl); m.mediaDownloadedAt = stamp()
                emit(msgFrame(m.conv, m.sender, m.receiver, m.id, "media_downloaded"), listOf(m.sender, m.receiver))
            }
            mapOf("status" to "MEDIA_DELETED")
        },
        "delete_message.php" api {
            val user = req("user_id")
            val m = findMsg(l("message_id"))?.takeIf { (it.sender == user || it.receiver == user) && user !in it.hiddenFor }
                ?: throw Fail("Mensagem não encontrada")
            val everyone = s("delete_for").ifEmpty { "me" }.lowercase() in setOf("everyone", "all", "todos")
            if (everyone && m.sender != user) throw Fail("Apenas quem enviou pode apagar para todos")
            m.hiddenFor += if (everyone) setOf(m.sender, m.receiver) else setOf(user)
            if (m.hiddenFor.containsAll(listOf(m.sender, m.receiver))) { m.conv.msgs.remove(m); deleteUpload(m.mediaUrl) }
            emit(msgFrame(m.conv, m.sender, m.receiver, m.id, "delete"), if (everyone) listOf(m.sender, m.receiver) else listOf(user))
            mapOf("status" to "DELETED")
        },
        "clear_conversation.php" api {
            val user = req("user_id"); val peer = req("peer_id")
            conv(user, peer)?.let { c ->
                c.msgs.forEach { it.hiddenFor += user }
                c.msgs.filter { it.hiddenFor.size >= 2 }.forEach { deleteUpload(it.mediaUrl) }
                c.msgs.removeIf { it.hiddenFor.size >= 2 }
                emit(msgFrame(c, user, peer, null, "clear"), listOf(user, peer))
            }
            mapOf("status" to "CLEARED")
        },
        "update_presence.php" api {
            Realtime.update(req("user_id"), sn("peer_id"), sn("activity") ?: "IDLE", b("online_enabled", true), b("last_seen_enabled", true), true)
            mapOf("status" to "OK")
        },
        "get_presence.php" api { Realtime.dto(req("peer_id"), req("user_id")) },
        "get_publications.php" api { feed(20) { true } },
        "get_publication.php" api { val v = s("user_id"); pubDto(pub(l("publication_id"), v), v) },
        "get_publication_videos.php" api { feed(10) { it.fields["publication_type"] == "VIDEO" || it.fields["media_mime"].toString().startsWith("video/") } },
        "get_user_publications.php" api {
            val viewer = s("user_id"); val author = sn("author_id") ?: viewer
            if (!canSee(viewer, author)) Reply(emptyList<Any>(), "Esta conta é privada")
            else feed(40) { it.author == author }
        },
        "create_publication.php" api {
            val user = req("user_id")
            users[user] ?: throw Fail("Usuário não encontrado")
            val type = (sn("publication_type", "type") ?: "TEXT").uppercase()
            val f = content("publication_type", type).also { checkContent(it, type) }
            val p = Post(id("pub"), user, f, null, null)
            p.mentions = list("mentioned_user_ids").filter { it != user && users.containsKey(it) }.distinct()
            pubs[p.id] = p
            p.mentions.forEach { notify(it, user, "MENTION", p.id, body = "marcou voce em uma publicacao") }
            pubChanged(user, p.id, "created")
            Reply(pubDto(p, user), "Publicação criada")
        },
        "upload_publication_media.php" api { uploadReply(this, "pub", req("user_id"), "publication_type", sn("publication_type")) },
        "publication_interaction.php" api {
            val user = req("user_id"); val action = req("action").uppercase()
            val p = pub(l("publication_id"), user)
            val commentId = ln("comment_id")?.takeIf { it > 0 }
            when {
                action == "COMMENT" -> {
                    val text = req("comment_text", msg = "Comentário vazio")
                    val parent = ln("parent_comment_id")?.takeIf { it > 0 }?.let { comments[it]?.takeIf { c -> c.pub == p.id } ?: throw Fail("Comentário não encontrado") }
                    val c = Comment(id("comment"), p.id, user, parent?.id, text).also { comments[it.id] = it }
                    notify(p.author, user, "COMMENT", p.id, c.id, "comentou: ${text.take(80)}")
                    parent?.let { notify(it.user, user, "COMMENT_REPLY", p.id, c.id, "respondeu seu comentario: ${text.take(80)}") }
                    mentionedIn(text).forEach { notify(it, user, "COMMENT_MENTION", p.id, c.id) }
                    pubChanged(user, p.id, "comment")
                }
                action == "COMMENT_DELETE" -> {
                    val c = comments[commentId ?: throw Fail("comment_id obrigatório")]?.takeIf { it.pub == p.id } ?: throw Fail("Comentário não encontrado")
                    if (c.user != user && p.author != user) throw Fail("Sem permissão para apagar este comentário")
                    deleteComment(c.id)
                    pubChanged(user, p.id, "comment_delete")
                }
                action in COMMENT_REACTIONS || (commentId != null && action in LIKE_ACTIONS) -> {
                    val c = comments[commentId ?: throw Fail("comment_id obrigatório")]?.takeIf { it.pub == p.id } ?: throw Fail("Comentário não encontrado")
                    val r = (sn("reaction") ?: if (action.endsWith("DISLIKE")) "DISLIKE" else "LIKE").uppercase()
                    unnotify(user, "COMMENT_LIKE", p.id, c.id)
                    if (toggle(c.reactions, user, r) && r == "LIKE") notify(c.user, user, "COMMENT_LIKE", p.id, c.id)
                    pubChanged(user, p.id, "comment_reaction")
                }
                action in LIKE_ACTIONS -> {
                    val r = (sn("reaction") ?: if (action == "DISLIKE") "DISLIKE" else "LIKE").uppercase()
                    unnotify(user, "LIKE", p.id); unnotify(user, "DISLIKE", p.id)
                    if (toggle(p.reactions, user, r)) notify(p.author, user, if (r == "LIKE") "LIKE" else "DISLIKE", p.id,
                        body = if (r == "LIKE") "" else "reagiu a sua publicacao")
                    pubChanged(user, p.id, "reaction")
                }
                action == "REPOST" -> {
                    val copy = repost(p, user, false, 0)
                    notify(copy.originalAuthor!!, user, "REPOST", copy.repostOf, body = "republicou sua publicacao")
                    pubChanged(user, copy.id, "repost")
                }
                action == "VIEW" -> p.views.putIfAbsent(user, stamp())
                else -> throw Fail("Ação inválida")
            }
            pubDto(p, user)
        },
        "mark_publication_view.php" api {
            val user = req("user_id"); val p = pub(l("publication_id"), user)
            p.views.putIfAbsent(user, stamp())
            pubDto(p, user)
        },
        "get_publication_comments.php" api {
            val viewer = s("user_id")
            val p = pubs[l("publication_id")]?.takeIf { viewer.isEmpty() || canSee(viewer, it.author) } ?: throw Fail("Publicação não encontrada")
            comments.values.filter { it.pub == p.id && !blocked(viewer, it.user) }.map { commentDto(it, viewer) }
        },
        "get_publication_likes.php" api {
            val p = pubs[l("publication_id")] ?: throw Fail("Publicação não encontrada")
            p.reactions.filterValues { it == "LIKE" }.keys.mapNotNull { users[it] }.map { userDto(it) }
        },
        "update_publication.php" api {
            val user = req("user_id"); val p = pubs[l("publication_id")] ?: throw Fail("Publicação não encontrada")
            if (p.author != user) throw Fail("Sem permissão para editar esta publicação")
            if (has("text_content")) p.fields["text_content"] = s("text_content")
            if (has("link_url")) p.fields["link_url"] = s("link_url")
            checkContent(p.fields, p.fields["publication_type"].toString())
            if (has("mentioned_user_ids")) {
                val old = p.mentions
                p.mentions = list("mentioned_user_ids").filter { it != user && users.containsKey(it) }.distinct()
                (p.mentions - old.toSet()).forEach { notify(it, user, "MENTION", p.id, body = "marcou voce em uma publicacao") }
            }
            pubChanged(user, p.id, "updated")
            Reply(pubDto(p, user), "Publicacao atualizada")
        },
        "delete_publication.php" api {
            val user = req("user_id"); val p = pubs[l("publication_id")] ?: throw Fail("Publicação não encontrada")
            if (p.author != user) throw Fail("Sem permissão para apagar esta publicação")
            val gone = pubs.values.filter { it.id == p.id || it.repostOf == p.id }.map { it.id }.toSet()
            pubs.keys.removeAll(gone)
            comments.values.removeIf { it.pub in gone }
            notifs.removeIf { it.pub in gone }
            pubChanged(user, p.id, "deleted")
            Reply(mapOf("status" to "DELETED"), "Publicação apagada")
        },
        "get_stories.php" api {
            val viewer = req("user_id"); purgeStories()
            stories.values.filter { canSee(viewer, it.author) }.sortedByDescending { it.id }.map { storyDto(it, viewer) }
        },
        "create_story.php" api {
            val user = req("user_id")
            users[user] ?: throw Fail("Usuário não encontrado")
            val type = (sn("story_type", "type") ?: "TEXT").uppercase()
            val f = content("story_type", type).also { checkContent(it, type) }
            val st = Post(id("story"), user, f, null, null)
            st.expires = now() + (ln("expires_in_hours") ?: 24L).coerceIn(1, 168) * 3_600_000L
            st.mentions = list("mentioned_user_ids").filter { it != user && users.containsKey(it) }.distinct()
            stories[st.id] = st
            st.mentions.forEach { notify(it, user, "STORY_MENTION", body = "marcou voce em um story") }
            storyChanged(user, st.id, "created")
            Reply(storyDto(st, user), "Story publicado")
        },
        "upload_story_media.php" api { uploadReply(this, "story", req("user_id"), "story_type", sn("story_type")) },
        "story_interaction.php" api {
            val user = req("user_id"); val action = req("action").uppercase()
            val st = story(l("story_id"), user)
            when (action) {
                in LIKE_ACTIONS -> {
                    val r = (sn("reaction") ?: "LIKE").uppercase()
                    unnotify(user, "STORY_REACTION", null)
                    if (toggle(st.reactions, user, r)) notify(st.author, user, "STORY_REACTION", body = "reagiu ao seu story")
                    storyChanged(user, st.id, "reaction")
                }
                "REPLY" -> {
                    val text = req("reply_text", msg = "Resposta vazia")
                    st.replies += Triple(user, text, stamp())
                    notify(st.author, user, "STORY_REPLY", body = "respondeu ao seu story: ${text.take(80)}")
                    storyChanged(user, st.id, "reply")
                }
                "REPOST" -> {
                    val copy = repost(st, user, true, (ln("expires_in_hours") ?: 24L).toInt())
                    notify(copy.originalAuthor!!, user, "STORY_REPOST", body = "republicou seu story")
                    storyChanged(user, copy.id, "repost")
                }
                "VIEW" -> if (user != st.author) st.views.putIfAbsent(user, stamp())
                else -> throw Fail("Ação inválida")
            }
            storyDto(st, user)
        },
        "mark_story_view.php" api {
            val user = req("user_id"); val st = story(l("story_id"), user)
            if (user != st.author) st.views.putIfAbsent(user, stamp())
            storyDto(st, user)
        },
        "get_story_viewers.php" api {
            val user = req("user_id"); val st = story(l("story_id"), user)
            if (st.author != user) throw Fail("Apenas o autor pode ver quem visualizou")
            st.views.entries.reversed().filter { it.key != user }.map { (id, at) ->
                linkedMapOf("id" to id, "username" to uname(id), "name" to name(id), "avatar_url" to avatar(id), "viewed_at" to at)
            }
        },
        "delete_story.php" api {
            val user = req("user_id"); val st = stories[l("story_id")] ?: throw Fail("Story não encontrado")
            if (st.author != user) throw Fail("Sem permissão para apagar este story")
            stories.remove(st.id)
            storyChanged(user, st.id, "deleted")
            Reply(mapOf("status" to "DELETED"), "Story apagado")
        },
        "update_fcm_token.php" api {
            val user = s("user_id"); val token = s("fcm_token")
            if (user.isEmpty() || token.isEmpty()) throw Fail("user_id e fcm_token são obrigatórios")
            val u = users[user] ?: run {
                val clean = user.filter { it.isLetterOrDigit() }; val short = clean.take(10); val r = (1000..9999).random()
                autoUser(user, "usr_${short.lowercase()}_$r", "User $short", "${clean}_$r@app.local")
            }
            u.fcmToken = token
            Reply(null, "FCM token atualizado")
        },
        "get_notifications.php" api {
            val user = req("user_id")
            notifs.filter { it.user == user && !blocked(user, it.actor) }.sortedByDescending { it.id }.take(100).map { notifDto(it) }
        },
        "mark_notification_read.php" api {
            val user = req("user_id"); val id = l("notification_id")
            val hit = notifs.filter { it.user == user && (id <= 0 || it.id == id) }
            if (id > 0 && hit.isEmpty()) throw Fail("Notificação não encontrada")
            hit.forEach { it.read = true }
            mapOf("status" to "READ")
        },
        "notify_message.php" api {
            val sender = req("sender_id"); val receiver = req("receiver_id")
            req("message_type"); req("conversation_id")
            findMsg(l("message_id"))?.takeIf { it.sender == sender && it.receiver == receiver } ?: throw Fail("Mensagem não encontrada")
            // No push is sent here: the endpoint only checks the message and the receiver's token
            // and reports the token's first 12 characters and its length.
            val token = users[receiver]?.fcmToken.orEmpty()
            if (token.isEmpty()) throw Fail("Destinatário sem token FCM")
            Reply(mapOf("receiver_id" to receiver, "token_prefix" to token.take(12), "token_length" to token.length),
                "Sem FCM neste servidor: push não enviado; o app recebe a mensagem em tempo real")
        },
        "get_followers.php" api {
            val user = req("user_id")
            follows.filter { it.second == user }.reversed().mapNotNull { users[it.first] }.filter { !it.deletionRequested }.map { userDto(it, user) }
        },
        "get_following.php" api {
            val user = req("user_id")
            follows.filter { it.first == user }.reversed().mapNotNull { users[it.second] }.filter { !it.deletionRequested }.map { userDto(it, user) }
        },
        "suggestions.php" api {
            val user = s("user_id")
            userList(user) { true }.sortedByDescending { it.seq }.take(50).map { userDto(it, user.ifEmpty { null }) + ("email" to "") - "fcm_token" }
        },
        "search_users.php" api {
            val user = s("user_id"); val q = s("query")
            userList(user) { it.name.contains(q, true) || it.username.contains(q, true) }
                .sortedBy { it.name.lowercase() }.take(50).map { userDto(it, user.ifEmpty { null }) + ("email" to "") - "fcm_token" }
        },
        "follow.php" api {
            val a = s("follower_id", "user_id"); val b = s("following_id", "target_user_id")
            if (a.isEmpty() || b.isEmpty()) throw Fail("IDs ausentes")
            user(a); user(b)
            if (blocked(a, b) || blocked(b, a)) throw Fail("Não é possível seguir este usuário")
            if (follows.add(a to b)) { notify(b, a, "FOLLOW"); profileChanged(a, "follow") }
            Reply(null, "Seguindo usuário com sucesso")
        },
        "unfollow.php" api {
            val a = s("follower_id", "user_id"); val b = s("following_id", "target_user_id")
            if (a.isEmpty() || b.isEmpty()) throw Fail("IDs ausentes")
            if (follows.remove(a to b)) { unnotify(a, "FOLLOW", null); profileChanged(a, "unfollow") }
            Reply(null, "Deixou de seguir com sucesso")
        },
        "block_user.php" api {
            val a = s("blocker_id"); val b = s("blocked_id")
            if (a.isEmpty() || b.isEmpty()) throw Fail("IDs ausentes")
            user(a); user(b)
            blocks += a to b
            follows.remove(a to b); follows.remove(b to a)
            Reply(null, "Usuário bloqueado com sucesso")
        },
        "unblock_user.php" api {
            val a = s("blocker_id"); val b = s("blocked_id")
            if (a.isEmpty() || b.isEmpty()) throw Fail("IDs ausentes")
            blocks.remove(a to b)
            Reply(null, "Usuário desbloqueado com sucesso")
        },
        "create_support_case.php" api {
            val contact = s("contact"); val details = s("details")
            if (contact.isEmpty() || details.isEmpty()) throw Fail("Informe o contato e os detalhes")
            val id = id("case")
            cases += linkedMapOf("id" to id, "user_id" to sn("user_id"), "contact" to contact, "case_type" to (sn("case_type") ?: "OUTRO"),
                "details" to details, "status" to "ABERTO", "created_at" to stamp())
            Reply(mapOf("status" to "ABERTO"), "Caso de suporte #$id registrado")
        },
        "start_support_chat.php" api {
            val token = req("session_token", msg = "session_token obrigatório")
            val s = sessions.getOrPut(token) { SupportSession(id("session"), token, s("contact"), supportAccount()?.id) }
            sn("contact")?.let { if (s.contact.isEmpty()) s.contact = it }
            if (s.assigned == null) s.assigned = supportAccount()?.id
            sessionDto(s)
        },
        "get_support_account.php" api { userDto(supportAccount() ?: throw Fail("Nenhuma conta de suporte disponível")) },
        "send_support_chat_message.php" api {
            val s = session(req("session_token", msg = "session_token obrigatório"))
            val senderType = (sn("sender_type") ?: "VISITANTE").uppercase()
            val senderUser = sn("sender_user_id")
            val type = (sn("message_type") ?: "TEXT").uppercase(); val body = s("body"); val media = s("media_url")
            if (body.isEmpty() && media.isEmpty()) throw Fail("Mensagem vazia")
            if (senderType == "VISITANTE") {
                if (senderUser != null) s.visitor = senderUser
                sn("contact")?.let { if (s.contact.isEmpty()) s.contact = it }
                s.status = "ABERTO"
                if (s.assigned == null) s.assigned = supportAccount()?.id
            } else {
                if (senderUser == null) throw Fail("sender_user_id obrigatório")
                if (s.assigned == null) s.assigned = senderUser
                else if (s.assigned != senderUser && supportAccount()?.id != senderUser) throw Fail("Esta conversa está com outro atendente")
            }
            val m = SupportMsg(id("support_msg"), s.id, senderType, senderUser, type, body, media, s("media_mime"), l("media_size"))
            supportMsgs += m
            s.updatedAt = m.createdAt
            supportChanged(s, "message")
            Reply(supportMsgDto(m), "Mensagem enviada")
        },
        "get_support_chat_messages.php" api {
            val s = session(req("session_token", msg = "session_token obrigatório")); val after = l("after_id")
            mapOf("session_id" to s.id, "messages" to supportMsgs.filter { it.session == s.id && it.id > after }.map { supportMsgDto(it) })
        },
        "get_assigned_support_chats.php" api {
            val agent = req("support_user_id")
            val isSupport = supportAccount()?.id == agent
            sessions.values.filter { it.status != "RESOLVIDO" && (it.assigned == agent || (isSupport && it.assigned == null)) }
                .sortedByDescending { it.updatedAt }.map { s ->
                    val last = supportMsgs.lastOrNull { it.session == s.id }
                    linkedMapOf("session_id" to s.id, "session_token" to s.token, "contact" to s.contact, "status" to s.status,
                        "last_body" to (last?.body ?: ""), "last_message_type" to (last?.type ?: ""), "last_media_url" to (last?.mediaUrl ?: ""),
                        "last_created_at" to (last?.createdAt ?: ""), "updated_at" to s.updatedAt)
                }
        },
        "resolve_support_chat.php" api {
            val s = session(req("session_token")); val agent = req("support_user_id")
            if (s.assigned != agent && supportAccount()?.id != agent) throw Fail("Sem permissão para encerrar esta conversa")
            s.status = "RESOLVIDO"; s.updatedAt = stamp()
            supportChanged(s, "resolved")
            Reply(mapOf("status" to s.status), "Atendimento encerrado")
        },
        "upload_support_media.php" api {
            val s = session(req("session_token", msg = "session_token obrigatório"))
            uploadReply(this, "support", "s${s.id}", "message_type", sn("message_type"))
        },
        "request_account_deletion.php" api {
            val u = user(req("user_id"))
            if (u.deletionRequested) return@api Reply(mapOf("status" to "PENDENTE"), "Solicitação já registrada")
            u.deletionRequested = true
            deletionRequests += linkedMapOf("user_id" to u.id, "email" to u.email, "status" to "PENDENTE", "created_at" to stamp())
            Reply(mapOf("status" to "PENDENTE"), "Solicitação de exclusão registrada")
        },
    )
}
