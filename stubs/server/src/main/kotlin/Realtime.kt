// Stand-in for the app's realtime server: the PrimeRealtimeClient protocol (hello, presence, *_changed relays).
package stub

class Presence {
    var activity = "IDLE"; var peer: String? = null; var online = false; var lastSeen: String? = null
    var showOnline = true; var showLastSeen = true; var httpSeen = 0L
}

object Realtime {
    private val presence = HashMap<String, Presence>()

    private fun isOnline(user: String, p: Presence) = p.online && (Hub.online(user) || now() - p.httpSeen < 60_000)

    /** Activity aimed at one peer (typing, recording) is shown only to that peer. */
    private fun frame(user: String, p: Presence, to: String?): Map<String, Any?> {
        val aimed = p.peer == null || to == p.peer || to == user
        return mapOf(
            "type" to "presence", "user_id" to user, "peer_id" to p.peer?.takeIf { aimed },
            "activity" to if (aimed) p.activity else "IDLE", "is_online" to isOnline(user, p), "last_seen" to p.lastSeen,
            "show_online" to p.showOnline, "show_last_seen" to p.showLastSeen,
        )
    }

    fun dto(user: String, viewer: String): Map<String, Any?> {
        val p = presence[user] ?: Presence()
        return frame(user, p, viewer).filterKeys { it != "type" && it != "peer_id" }
    }

    private fun broadcast(user: String) {
        val p = presence[user] ?: return
        val frames = Hub.socks.values.filter { it.user != null }.map { it to frame(user, p, it.user) }
        later { frames.forEach { (s, f) -> Hub.sendSocks(listOf(s), f) } }
    }

    fun update(user: String, peer: String?, activity: String, onlineOn: Boolean, lastSeenOn: Boolean, http: Boolean = false) {
        val p = presence.getOrPut(user) { Presence() }
        p.peer = peer?.takeIf { it.isNotBlank() }; p.activity = activity; p.online = true; p.lastSeen = stamp()
        p.showOnline = onlineOn; p.showLastSeen = lastSeenOn
        if (http) p.httpSeen = now()
        broadcast(user)
    }

    private fun offline(user: String) {
        val p = presence.getOrPut(user) { Presence() }
        p.online = false; p.activity = "IDLE"; p.peer = null; p.lastSeen = stamp(); p.httpSeen = 0
        broadcast(user)
    }

    fun hello(s: Sock, user: String) {
        if (s.greeted && s.user == user) return
        s.user = user; s.greeted = true
        val p = presence.getOrPut(user) { Presence() }
        p.online = true; p.lastSeen = stamp()
        broadcast(user)
        val snapshot = presence.filter { (u, q) -> u != user && isOnline(u, q) }.map { (u, q) -> frame(u, q, user) }
        later { snapshot.forEach { Hub.sendSocks(listOf(s), it) } }
    }

    fun closed(s: Sock) {
        val user = s.user ?: return
        if (!Hub.online(user)) offline(user)
    }

    fun onFrame(s: Sock, f: Map<String, Any?>) {
        val type = f["type"]?.toString() ?: return
        val str = { k: String -> f[k]?.toString()?.takeIf { it.isNotBlank() } }
        val bool = { k: String -> f[k] as? Boolean ?: true }
        if (type == "hello") { str("user_id")?.let { hello(s, it) }; return }
        val me = s.user ?: return
        val except = s.ctx.sessionId()
        when {
            type == "presence" -> if ((str("user_id") ?: me) == me)
                update(me, str("peer_id"), str("activity") ?: "IDLE", bool("online_enabled"), bool("last_seen_enabled"))
            type == "presence_offline" -> if ((str("user_id") ?: me) == me) {
                presence.getOrPut(me) { Presence() }.apply { showOnline = bool("online_enabled"); showLastSeen = bool("last_seen_enabled") }
                offline(me)
            }
            type == "message_changed" -> {
                val from = str("sender_id"); val to = str("receiver_id")
                if (from == me || to == me) later { Hub.sendUsers(listOfNotNull(from, to), f, except) }
            }
            type == "support_chat_changed" -> {
                val token = str("session_token") ?: return
                s.tokens += token
                val sess = Api.sessions[token]
                val users = setOfNotNull(sess?.visitor, sess?.assigned, str("support_user_id"))
                later {
                    Hub.sendSocks(Hub.socks.values.filter { it !== s && (token in it.tokens || it.user in users) }, f)
                }
            }
            type.endsWith("_changed") -> if ((str("user_id") ?: me) == me) later { Hub.sendAll(f, except) }
        }
    }
}
