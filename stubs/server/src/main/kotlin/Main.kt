// Stand-in for the app's PHP backend and realtime server: HTTP plumbing, uploads, app update and the WebSocket hub.
package stub

import com.fasterxml.jackson.databind.ObjectMapper
import io.javalin.Javalin
import io.javalin.config.SizeUnit
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

val json = ObjectMapper()
val lock = Any()
private val pending = mutableListOf<() -> Unit>()
var uploadDir = File("uploads")
var updateFile: File? = null

class Fail(msg: String) : Exception(msg)

/** A reply that carries extra top-level keys or no `data` key, as some scripts answer. */
class Reply(val data: Any?, val message: String = "", val extra: Map<String, Any?> = emptyMap())

class P(val ctx: Context, private val m: Map<String, Any?>) {
    val base: String get() = "http://" + (ctx.host() ?: "127.0.0.1")
    private fun raw(k: Array<out String>): Any? = k.firstNotNullOfOrNull { m[it]?.takeUnless { v -> v is String && v.isEmpty() } }
    fun sn(vararg k: String): String? = raw(k)?.toString()?.trim()?.ifEmpty { null }
    fun s(vararg k: String): String = sn(*k) ?: ""
    fun req(vararg k: String, msg: String = "Parâmetros obrigatórios ausentes"): String = sn(*k) ?: throw Fail(msg)
    fun ln(vararg k: String): Long? = raw(k)?.toString()?.toDoubleOrNull()?.toLong()
    fun l(vararg k: String): Long = ln(*k) ?: 0L
    fun d(k: String, def: Double): Double = raw(arrayOf(k))?.toString()?.toDoubleOrNull() ?: def
    fun b(k: String, def: Boolean): Boolean = when (raw(arrayOf(k))?.toString()?.lowercase()) {
        null -> def
        "1", "true", "yes", "on" -> true
        else -> false
    }
    fun has(k: String) = m.containsKey(k)
    fun list(vararg k: String): List<String> = when (val v = raw(k)) {
        null -> emptyList()
        is List<*> -> v.mapNotNull { it?.toString()?.trim()?.ifEmpty { null } }
        else -> v.toString().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}

/** Queues a realtime frame; frames are sent once the state lock is released. */
fun emit(frame: Map<String, Any?>, users: Collection<String?>? = null) =
    later { if (users == null) Hub.sendAll(frame) else Hub.sendUsers(users, frame) }

fun later(send: () -> Unit) { pending += send }

fun <T> locked(block: () -> T): T {
    val out: List<() -> Unit>
    val r = synchronized(lock) {
        try { block() } finally { out = pending.toList(); pending.clear() }
    }
    out.forEach { runCatching(it) }
    return r
}

fun params(ctx: Context): Map<String, Any?> {
    val m = LinkedHashMap<String, Any?>()
    ctx.queryParamMap().forEach { (k, v) -> m[k] = v.firstOrNull() }
    val type = ctx.contentType().orEmpty()
    if (type.startsWith("multipart/") || type.startsWith("application/x-www-form-urlencoded")) {
        ctx.formParamMap().forEach { (k, v) -> m[k] = v.firstOrNull() }
    } else {
        val body = ctx.body().trim()
        if (body.startsWith("{")) runCatching { json.readValue(body, Map::class.java) }.getOrNull()
            ?.forEach { (k, v) -> m[k.toString()] = v }
    }
    return m
}

fun respond(ctx: Context, name: String, handler: P.() -> Any?) {
    val env = LinkedHashMap<String, Any?>()
    try {
        val p = P(ctx, params(ctx))
        when (val r = locked { p.handler() }) {
            is Reply -> {
                env["success"] = true
                if (r.message.isNotEmpty()) env["message"] = r.message
                if (r.data != null) env["data"] = r.data
                env.putAll(r.extra)
            }
            else -> { env["success"] = true; if (r != null) env["data"] = r }
        }
    } catch (e: Fail) {
        env["success"] = false; env["message"] = e.message
    } catch (e: Exception) {
        e.printStackTrace()
        env["success"] = false; env["message"] = "Erro no servidor: ${e.message}"
    }
    println("${ctx.method()} /$name -> ${env["success"]}${env["message"]?.let { " ($it)" } ?: ""}")
    ctx.contentType("application/json; charset=utf-8").result(json.writeValueAsString(env))
}

/** Saves the request's file part under uploads/ and returns (absolute URL, mime, size). */
fun P.saveUpload(kind: String, owner: String): Triple<String, String, Long> {
    val file = ctx.uploadedFileMap().values.flatten().firstOrNull() ?: throw Fail("Arquivo ausente")
    if (file.size() <= 0) throw Fail("Arquivo vazio")
    val ext = file.extension().trimStart('.').lowercase().filter { it.isLetterOrDigit() }.take(8)
    val mime = file.contentType()?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
        ?: mimeOf(ext)
    val safeOwner = owner.filter { it.isLetterOrDigit() }.take(24)
    val name = "${kind}_${safeOwner}_${System.currentTimeMillis()}_${(1000..9999).random()}" + if (ext.isEmpty()) "" else ".$ext"
    uploadDir.mkdirs()
    file.content().use { input -> File(uploadDir, name).outputStream().use { input.copyTo(it) } }
    return Triple("$base/uploads/$name", mime, file.size())
}

fun mimeOf(ext: String): String = when (ext) {
    "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"; "gif" -> "image/gif"
    "mp4" -> "video/mp4"; "webm" -> "video/webm"; "3gp" -> "video/3gpp"; "mov" -> "video/quicktime"
    "m4a", "aac" -> "audio/mp4"; "mp3" -> "audio/mpeg"; "ogg", "opus" -> "audio/ogg"; "wav" -> "audio/wav"
    "pdf" -> "application/pdf"; "apk" -> "application/vnd.android.package-archive"
    else -> "application/octet-stream"
}

fun typeOfMime(mime: String): String = when {
    mime.startsWith("image/") -> "IMAGE"; mime.startsWith("video/") -> "VIDEO"
    mime.startsWith("audio/") -> "AUDIO"; else -> "FILE"
}

/** Deletes a file this server stored, given its URL. */
fun deleteUpload(url: String?) {
    val name = url?.substringAfter("/uploads/", "")?.takeIf { it.isNotEmpty() && !it.contains('/') } ?: return
    File(uploadDir, name).delete()
}

private fun serveFile(ctx: Context, f: File) {
    if (!f.isFile) { ctx.status(404).result("Not found"); return }
    val len = f.length()
    ctx.contentType(mimeOf(f.extension.lowercase())).header("Accept-Ranges", "bytes")
    val m = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ctx.header("Range").orEmpty().trim())
    if (m == null || len == 0L) { ctx.header("Content-Length", "$len").result(f.inputStream()); return }
    val (a, b) = m.destructured
    val from = if (a.isEmpty()) (len - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) else a.toLong()
    val to = if (a.isEmpty() || b.isEmpty()) len - 1 else minOf(b.toLong(), len - 1)
    if (from > to || from >= len) { ctx.status(416).header("Content-Range", "bytes */$len"); return }
    val body = object : java.io.FilterInputStream(f.inputStream().also { it.skipNBytes(from) }) {
        var left = to - from + 1
        override fun read(): Int = if (left <= 0) -1 else super.read().also { if (it >= 0) left-- }
        override fun read(b: ByteArray, off: Int, n: Int): Int =
            if (left <= 0) -1 else super.read(b, off, minOf(n.toLong(), left).toInt()).also { if (it > 0) left -= it }
    }
    ctx.status(206).header("Content-Range", "bytes $from-$to/$len").header("Content-Length", "${to - from + 1}").result(body)
}

private fun readUpdate(): Map<String, Any?>? =
    updateFile?.takeIf { it.isFile }?.let { f -> @Suppress("UNCHECKED_CAST") (json.readValue(f, Map::class.java) as Map<String, Any?>) }

private fun apkName(info: Map<String, Any?>): String =
    info["apk_url"]?.toString().orEmpty().substringBefore('?').substringAfterLast('/')

private fun appUpdate(ctx: Context) {
    val info = runCatching { readUpdate() }.getOrElse { ctx.status(500).result("Invalid update JSON: ${it.message}"); return }
        ?: run { ctx.status(404).json404(); return }
    val out = LinkedHashMap(info)
    val url = info["apk_url"]?.toString().orEmpty()
    if (url.isNotEmpty() && !url.contains("://")) out["apk_url"] = "http://${ctx.host()}/updates/${apkName(info)}"
    ctx.contentType("application/json; charset=utf-8").result(json.writeValueAsString(out))
}

private fun Context.json404() = contentType("application/json").result("""{"success":false,"message":"Nenhuma atualização configurada"}""")

class Sock(val ctx: WsContext, @Volatile var user: String?) {
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    var greeted = false
}

object Hub {
    val socks = ConcurrentHashMap<String, Sock>()

    private fun send(s: Sock, text: String) = synchronized(s) { runCatching { s.ctx.send(text) } }
    private fun text(frame: Map<String, Any?>) = json.writeValueAsString(frame.filterValues { it != null })

    fun sendUsers(users: Collection<String?>, frame: Map<String, Any?>, except: String? = null) {
        val ids = users.filterNotNull().toSet()
        val t = text(frame)
        socks.values.filter { it.user in ids && it.ctx.sessionId() != except }.forEach { send(it, t) }
    }

    fun sendAll(frame: Map<String, Any?>, except: String? = null) {
        val t = text(frame)
        socks.values.filter { it.user != null && it.ctx.sessionId() != except }.forEach { send(it, t) }
    }

    fun sendSocks(targets: Collection<Sock>, frame: Map<String, Any?>) {
        val t = text(frame)
        targets.forEach { send(it, t) }
    }

    fun online(user: String) = socks.values.any { it.user == user }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    updateFile = (args.getOrNull(1) ?: System.getenv("PRIMEGRAN_UPDATE_JSON") ?: System.getProperty("primegran.update.json"))
        ?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
    uploadDir = File(System.getenv("PRIMEGRAN_UPLOAD_DIR") ?: "uploads").absoluteFile
    uploadDir.listFiles { f -> f.name.matches(Regex("(avatar|msg|pub|story|support)_.+_\\d+_\\d{4}(\\..+)?")) }?.forEach { it.delete() }
    val app = Javalin.create { cfg ->
        cfg.jetty.multipartConfig.maxFileSize(300, SizeUnit.MB)
        cfg.jetty.multipartConfig.maxTotalRequestSize(310, SizeUnit.MB)
        cfg.http.maxRequestSize = 20L * 1024 * 1024
        cfg.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofMinutes(10) }
        for ((name, h) in Api.endpoints) for (prefix in listOf("/", "/api/")) {
            cfg.routes.get(prefix + name) { respond(it, name, h) }
            cfg.routes.post(prefix + name) { respond(it, name, h) }
        }
        cfg.routes.get("/uploads/{name}") { ctx ->
            val name = ctx.pathParam("name")
            if (name.contains("..") || name.contains('/')) ctx.status(404) else serveFile(ctx, File(uploadDir, name))
        }
        cfg.routes.get("/app_update.json") { appUpdate(it) }
        cfg.routes.get("/api/app_update.json") { appUpdate(it) }
        cfg.routes.get("/updates/{name}") { ctx ->
            val info = runCatching { readUpdate() }.getOrNull()
            val name = ctx.pathParam("name")
            if (info == null || name != apkName(info) || name.isEmpty()) ctx.status(404).result("Not found")
            else serveFile(ctx, File(updateFile!!.parentFile, name))
        }
        cfg.routes.ws("/realtime") { ws ->
            ws.onConnect { c ->
                val s = Sock(c, c.queryParam("user_id")?.takeIf { it.isNotBlank() })
                s.user?.takeIf { it.startsWith("support_session:") }?.let { s.tokens += it.removePrefix("support_session:") }
                Hub.socks[c.sessionId()] = s
                s.user?.let { u -> locked { Realtime.hello(s, u) } }
            }
            ws.onMessage { c ->
                val s = Hub.socks[c.sessionId()] ?: return@onMessage
                val frame = runCatching { json.readValue(c.message(), Map::class.java) }.getOrNull() ?: return@onMessage
                @Suppress("UNCHECKED_CAST")
                locked { Realtime.onFrame(s, frame as Map<String, Any?>) }
            }
            ws.onClose { c -> Hub.socks.remove(c.sessionId())?.let { s -> locked { Realtime.closed(s) } } }
            ws.onError { c -> Hub.socks.remove(c.sessionId())?.let { s -> locked { Realtime.closed(s) } } }
        }
    }
    app.start("127.0.0.1", port)
    println("Primegran stand-in server on http://127.0.0.1:$port/ (ws://127.0.0.1:$port/realtime), uploads in $uploadDir" +
        (updateFile?.let { ", update JSON $it" } ?: ", no update JSON"))
}
