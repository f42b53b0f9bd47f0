package com.fenteza.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acceso remoto al panel de AdGuard Home autenticado por emparejamiento con código QR.
 *
 * Autenticación:
 *  - 'POST /__aghome/pair' (sin sesión) crea un emparejamiento de un solo uso, TTL 90 s, con un
 *    código (CSPRNG) impreso en QR y una clave de sondeo propia.
 *  - La app aprueba o rechaza el código ('approve' / 'deny').
 *  - El navegador sondea 'POST /__aghome/poll' hasta recibir una cookie de sesión HttpOnly; la
 *    sesión dura 30 días en disco, se lista y se revoca desde la app.
 *
 * Guardas: comparación en tiempo constante de la clave de sondeo, tope de emparejamientos
 * pendientes y por IP, __Host-aghome (Secure+HttpOnly+SameSite+Path=/, sin Domain), cabeceras de
 * seguridad y CSP en la página de acceso. Las peticiones que no son GET/HEAD con un Origin que no
 * coincide con el Host reciben 403. CF-Connecting-IP se usa como IP del cliente.
 */
object RemoteGateway {

    private const val TAG = "RemoteGateway"

    /**
     * Loopback port this gateway listens on; proxy connects to a different port, 3000, so
     * forwarded requests never reach this server again.
     */
    const val PORT = 3001
    /**
     * Every path under this prefix is answered by the gateway itself rather than proxied;
     * panel.css also lives here and route matches it before the generic prefix block.
     */
    private const val PREFIX = "/__aghome/"
    /**
     * Put before the code in the QR payload and stripped again by normalizeCode, so a scanned
     * payload and a typed code look up the same key.
     */
    private const val QR_SCHEME = "aghome-login:"
    /**
     * Browsers accept a __Host- cookie only with Secure, Path=/ and no Domain, which both
     * Set-Cookie strings here keep.
     */
    private const val COOKIE = "__Host-aghome"
    /**
     * 90,000 ms; sent to the browser as ttl 90 seconds, and purgeExpired drops pairings older than
     * this.
     */
    private const val PAIRING_TTL_MS = 90_000L
    /**
     * Thirty days, 2,592,000,000 ms; the cookie's Max-Age is this divided by 1000, so 2,592,000
     * seconds.
     */
    private const val SESSION_TTL_MS = 30L * 24 * 60 * 60 * 1000
    /**
     * 16 MiB (16,777,216 bytes); enforced both for Content-Length and for the running total of a
     * chunked body.
     */
    private const val MAX_BODY_BYTES = 16 * 1024 * 1024
    /**
     * 32 KiB budget shared by the request line and all header lines of one message; readChunked
     * and proxy each use their own budget of the same size.
     */
    private const val MAX_HEAD_BYTES = 32 * 1024
    /**
     * Beyond this count, poll evicts the sessions with the oldest creation time.
     */
    private const val MAX_SESSIONS = 20
    /**
     * Global cap on pending pairings; the next constant caps pairing requests per clientIp within
     * a sliding 60-second window.
     */
    private const val MAX_PAIRINGS = 20
    private const val MAX_PAIRINGS_PER_IP_PER_MIN = 6

    /**
     * Sent only with the login page. It allows inline script and style, data: images for the QR,
     * same-origin fonts and fetches, and no framing.
     */
    private const val LOGIN_CSP =
        "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; " +
            "img-src data:; font-src 'self'; connect-src 'self'; base-uri 'none'; " +
            "form-action 'none'; frame-ancestors 'none'"

    /** Alfabeto del código de emparejamiento: sin caracteres confundibles. */
    private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTVWXYZ23456789"

    /**
     * Added by respond and by both response paths in proxy; proxy drops upstream headers with
     * these names so each appears once.
     */
    private val securityHeaders = listOf(
        "X-Frame-Options" to "DENY",
        "X-Content-Type-Options" to "nosniff",
        "Referrer-Policy" to "no-referrer",
        "X-Robots-Tag" to "noindex, nofollow",
        "Strict-Transport-Security" to "max-age=31536000"
    )

    /**
     * Expires the session cookie at once with Max-Age=0; the other attributes match the issuing
     * Set-Cookie so the browser replaces the same cookie.
     */
    private val clearCookie =
        "Set-Cookie" to "$COOKIE=; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=0"

    /**
     * Non-null while the listener is bound; start returns early when it is set, and stop resets it
     * so start can run again.
     */
    private var server: ServerSocket? = null
    private var pool: ThreadPoolExecutor? = null
    /**
     * Set by start or by the session-list calls; route, prefs, loginPage and proxy read it and
     * fail if neither has run.
     */
    private lateinit var appCtx: Context
    private val random = SecureRandom()

    /**
     * One login attempt keyed by its code. pollHash is the SHA-256 hex of the browser's poll key,
     * and approved is volatile because the UI thread writes it while pool threads read it in poll.
     */
    class Pairing(
        val code: String,
        val pollHash: String,
        val created: Long,
        val ip: String,
        val country: String,
        val userAgent: String
    ) {
        /** null: pendiente; true: aprobado; false: rechazado. */
        @Volatile
        var approved: Boolean? = null
    }

    /** Sesión persistida. La cookie no se guarda nunca: en disco vive el hash y datos de listado. */
    data class Session(
        val hash: String,
        val created: Long,
        val expires: Long,
        val ip: String,
        val country: String,
        val device: String
    )

    /**
     * Keyed by the bare 8-character code, not the dashed display form.
     */
    private val pairings = ConcurrentHashMap<String, Pairing>()
    /**
     * Timestamps of recent pairing requests per client; each list is locked on itself because the
     * concurrent map guards only its own entries.
     */
    private val recentByIp = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * Keyed by the SHA-256 hex of the cookie token and mirrored to SharedPreferences by
     * saveSessions.
     */
    private val sessions = ConcurrentHashMap<String, Session>()

    // ---- ciclo de vida

    @Synchronized
    fun start(ctx: Context) {
        if (server != null) return
        appCtx = ctx.applicationContext
        /**
         * Persisted sessions are loaded before the socket accepts connections, so cookies issued
         * before a restart match on the first request.
         */
        loadSessions()
        val ss = ServerSocket()
        /**
         * Set before bind so a restart can rebind the port while earlier connections linger in
         * TIME_WAIT.
         */
        ss.reuseAddress = true
        try {
            ss.bind(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), PORT), 64)
        } catch (e: IOException) {
            ss.close()
            throw e
        }
        server = ss
        // Pool acotado con cola síncrona y descarte: ni un thread nuevo por conexión ni trabajo
        // encolado sin tope. Lo que no entra se cierra y el cliente reintenta.
        val exec = ThreadPoolExecutor(
            2, 32, 30L, TimeUnit.SECONDS,
            SynchronousQueue(), ThreadPoolExecutor.AbortPolicy()
        )
        pool = exec
        /**
         * A daemon thread does not keep the process alive; closing ss in stop makes accept throw,
         * which ends the loop.
         */
        thread(name = "gateway-accept", isDaemon = true) {
            while (!ss.isClosed) {
                val client = try {
                    ss.accept()
                } catch (e: IOException) {
                    break
                }
                // Core 2, max 32 and a SynchronousQueue mean a 33rd concurrent connection makes
                // execute throw under AbortPolicy; the catch then closes that client.
                try {
                    exec.execute { serve(client) }
                } catch (e: Exception) {
                    try {
                        client.close()
                    } catch (_: IOException) {
                    }
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        try {
            server?.close()
        } catch (_: IOException) {
        }
        server = null
        // The synchronous queue holds no waiting tasks, so shutdownNow only interrupts running
        // workers.
        pool?.shutdownNow()
        pool = null
        // Los emparejamientos pendientes se descartan; las sesiones, no (persisten en disco).
        pairings.clear()
    }

    /**
     * Yields false rather than null when the server was never started or has been stopped.
     */
    fun isRunning() = server?.isClosed == false

    // ---- emparejamientos (llama la interfaz)

    /** Normaliza lo que haya tecleado el usuario: mayúsculas, sin guiones ni espacios. */
    fun normalizeCode(raw: String): String = raw.trim()
        .removePrefix(QR_SCHEME)
        .uppercase()
        .filter { it in CODE_ALPHABET }

    /** El pendiente no caducado con ese código, o null. */
    fun pendingPairing(raw: String): Pairing? {
        // Purging first means a code older than 90 s is not returned even if it is still in the
        // map.
        purgeExpired()
        // Only undecided pairings match; for example, " abcd-2345 " normalizes to "ABCD2345"
        // before the lookup.
        return pairings[normalizeCode(raw)]?.takeIf { it.approved == null }
    }

    fun approve(code: String) {
        // approve and deny touch only undecided entries, so once one runs the other is a no-op;
        // the entry stays until poll reads the decision or it expires.
        pairings[normalizeCode(code)]?.takeIf { it.approved == null }?.approved = true
    }

    fun deny(code: String) {
        pairings[normalizeCode(code)]?.takeIf { it.approved == null }?.approved = false
    }

    // ---- sesiones persistidas (llama la interfaz)

    fun listSessions(ctx: Context): List<Session> {
        // The UI may call these before start, so each sets the context itself when it is missing.
        if (!::appCtx.isInitialized) appCtx = ctx.applicationContext
        // An empty map triggers a load from disk, covering calls made before start loaded the
        // stored sessions.
        if (sessions.isEmpty()) loadSessions()
        purgeExpired()
        return sessions.values.sortedByDescending { it.created }
    }

    fun revoke(ctx: Context, hash: String) {
        if (!::appCtx.isInitialized) appCtx = ctx.applicationContext
        // The key is Session.hash; an unknown hash leaves the map as it is but the list is still
        // rewritten.
        sessions.remove(hash)
        saveSessions()
    }

    fun revokeAll(ctx: Context) {
        if (!::appCtx.isInitialized) appCtx = ctx.applicationContext
        sessions.clear()
        saveSessions()
    }

    /**
     * Private preference file with a single key, "list", holding a JSON array of sessions.
     */
    private fun prefs(): SharedPreferences =
        appCtx.getSharedPreferences("remote_sessions", Context.MODE_PRIVATE)

    @Synchronized
    private fun loadSessions() {
        // With no stored list, the in-memory map is left untouched.
        val raw = prefs().getString("list", null) ?: return
        try {
            val arr = JSONArray(raw)
            sessions.clear()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Keys h, c and e are required and throw if missing, which sends the whole stored
                // list to the catch; ip, cc and d fall back to empty strings.
                val s = Session(
                    o.getString("h"), o.getLong("c"), o.getLong("e"),
                    o.optString("ip"), o.optString("cc"), o.optString("d")
                )
                sessions[s.hash] = s
            }
        } catch (e: Exception) {
            Log.w(TAG, "Sesiones guardadas ilegibles; se descartan", e)
            sessions.clear()
        }
    }

    /**
     * Shares the object lock with loadSessions, so a save and a load never run at the same time.
     */
    @Synchronized
    private fun saveSessions() {
        val arr = JSONArray()
        sessions.values.forEach { s ->
            arr.put(
                JSONObject()
                    .put("h", s.hash).put("c", s.created).put("e", s.expires)
                    .put("ip", s.ip).put("cc", s.country).put("d", s.device)
            )
        }
        // apply queues the disk write and returns at once.
        prefs().edit().putString("list", arr.toString()).apply()
    }

    // ---- utilidades

    private fun purgeExpired() {
        val now = System.currentTimeMillis()
        // A pairing created at time t is removed once now minus t exceeds 90,000 ms.
        pairings.values.removeIf { now - it.created > PAIRING_TTL_MS }
        // Removes timestamps older than 60 s under the list's own lock, and removes the client's
        // entry once its list is empty.
        recentByIp.entries.removeIf { (_, v) -> synchronized(v) { v.removeIf { now - it > 60_000 }; v.isEmpty() } }
        // Storage is rewritten only when at least one session actually expired.
        if (sessions.values.removeIf { it.expires < now }) saveSessions()
    }

    private fun token(bytes: Int): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        // 32 bytes encode to 43 URL-safe Base64 characters with no padding or line breaks, well
        // under the 128-character limit in currentSession.
        return Base64.encodeToString(b, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
    }

    /**
     * Always 64 lowercase hex characters; used for both poll keys and session cookies, so only
     * digests are ever compared or stored.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun newCode(): String {
        // 8 caracteres sobre 30 del alfabeto ≈ 39 bits; se muestra en grupos de 4.
        while (true) {
            val c = List(8) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
            // Draws again on a clash with a pending code, so no two live pairings share a key.
            if (!pairings.containsKey(c)) return c
        }
    }

    /** User-Agent → texto legible con navegador y sistema. Sin librerías. */
    fun describeAgent(ua: String): String {
        // Android user agents also contain "Linux", so Android is tested first; the first matching
        // branch wins.
        val os = when {
            ua.contains("Android") -> "Android"
            ua.contains("iPhone") || ua.contains("iPad") -> "iOS"
            ua.contains("Windows") -> "Windows"
            ua.contains("Macintosh") -> "macOS"
            ua.contains("CrOS") -> "ChromeOS"
            ua.contains("Linux") -> "Linux"
            else -> "sistema desconocido"
        }
        // Edge agents also carry "Chrome/" and "Safari/", and Chrome agents carry "Safari/", so
        // the more specific tokens come first; for example, an agent with Windows, Chrome/ and
        // Edg/ yields "Edge en Windows".
        val browser = when {
            ua.contains("Edg") -> "Edge"
            ua.contains("OPR") -> "Opera"
            ua.contains("SamsungBrowser") -> "Samsung Internet"
            ua.contains("Firefox/") -> "Firefox"
            ua.contains("Chrome/") -> "Chrome"
            ua.contains("Safari/") -> "Safari"
            else -> "Navegador"
        }
        return browser + " en " + os
    }

    /** QR como SVG. El texto es el payload aghome-login:<código>. */
    private fun qrSvg(content: String): String {
        // With width and height 0, the writer returns the matrix at its natural module size,
        // including a quiet zone of 2 modules and medium error correction.
        val matrix = QRCodeWriter().encode(
            content, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2)
        )
        val path = StringBuilder()
        for (y in 0 until matrix.height) for (x in 0 until matrix.width)
            // Each dark module becomes a 1×1 square subpath; the viewBox is in module units, so
            // the image scales sharply and crispEdges avoids seams between squares.
            if (matrix.get(x, y)) path.append("M$x,${y}h1v1h-1z")
        return "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 ${matrix.width} ${matrix.height}' " +
            "shape-rendering='crispEdges'><rect width='100%' height='100%' fill='#fff'/>" +
            "<path fill='#000' d='$path'/></svg>"
    }

    // ---- HTTP (HTTP/1.1, una petición por conexión)

    private class Request(
        val method: String,
        val target: String,
        val path: String,
        val headers: List<Pair<String, String>>,
        val body: ByteArray
    ) {
        /**
         * Case-insensitive; when a header repeats, the first occurrence wins.
         */
        fun header(name: String) = headers.firstOrNull { it.first.equals(name, true) }?.second
        /**
         * Scans every Cookie header, splits on ';' and returns the text after the first '='; for
         * example, "a=1; __Host-aghome=xyz" gives "xyz".
         */
        fun cookie(name: String): String? = headers
            .filter { it.first.equals("Cookie", true) }
            .flatMap { it.second.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')

        /** IP del cliente: CF-Connecting-IP si viene; si no, "local". */
        val clientIp: String get() = header("CF-Connecting-IP") ?: "local"

        /** CF-IPCountry si viene; si no, vacío. */
        val country: String get() = header("CF-IPCountry") ?: ""
    }

    /**
     * Carries the status to send; because it is an IOException, it passes through read code that
     * already declares I/O errors.
     */
    private class BadRequest(val status: Int, msg: String) : IOException(msg)

    /**
     * One request per connection; use closes the socket on every path out.
     */
    private fun serve(socket: Socket) {
        socket.use { sock ->
            try {
                // A 30-second read timeout releases the pool thread when a client stops sending.
                sock.soTimeout = 30_000
                val input = BufferedInputStream(sock.getInputStream())
                val out: OutputStream = sock.getOutputStream()
                // A connection closed before any byte makes readRequest return null, and nothing
                // is sent back.
                val req = try {
                    readRequest(input)
                } catch (e: BadRequest) {
                    // Malformed or oversized requests get a plain-text error with the carried
                    // status before the socket closes.
                    respond(out, e.status, "text/plain; charset=utf-8", e.message.orEmpty().toByteArray())
                    return
                } ?: return
                route(req, out)
            } catch (_: SocketException) {
                // Socket cortado: no hay a quién responder.
            } catch (e: Exception) {
                Log.w(TAG, "Error atendiendo petición", e)
            }
        }
    }

    /**
     * budget is a one-element array so successive calls draw down one shared counter; each byte
     * read, newline included, costs one, so a 32,769-byte head throws 431 on its last byte.
     */
    private fun readLine(input: InputStream, budget: IntArray): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // End of stream after partial data returns that data as a final line; end of stream
            // with nothing read returns null, which callers treat as the end.
            if (b == -1) return if (line.size() == 0) null else line.toString("ISO-8859-1")
            if (--budget[0] < 0) throw BadRequest(431, "Cabeceras demasiado grandes")
            if (b == '\n'.code) break
            line.write(b)
        }
        // ISO-8859-1 maps each byte to one char, and the trailing CR is stripped, so CRLF and a
        // bare LF both end a line.
        return line.toString("ISO-8859-1").trimEnd('\r')
    }

    private fun readRequest(input: InputStream): Request? {
        val budget = intArrayOf(MAX_HEAD_BYTES)
        val requestLine = readLine(input, budget) ?: return null
        val parts = requestLine.split(' ')
        // Needs exactly three single-space-separated parts and an HTTP/1.x version; "GET /
        // HTTP/1.1" passes, while a double space yields four parts and a 400.
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) throw BadRequest(400, "Petición no válida")
        val method = parts[0]
        val target = parts[1]
        // Only origin-form targets are accepted; absolute URLs and "*" get 400.
        if (!target.startsWith("/")) throw BadRequest(400, "Petición no válida")

        val headers = ArrayList<Pair<String, String>>()
        while (true) {
            val line = readLine(input, budget) ?: throw BadRequest(400, "Petición incompleta")
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // A line with no colon, or one that starts with a colon, is rejected; names and values
            // are trimmed.
            if (colon <= 0) throw BadRequest(400, "Cabecera no válida")
            headers.add(line.substring(0, colon).trim() to line.substring(colon + 1).trim())
        }

        val transferEncoding = headers.firstOrNull { it.first.equals("Transfer-Encoding", true) }?.second
        val contentLength = headers.firstOrNull { it.first.equals("Content-Length", true) }?.second
        val body = when {
            // When both framing headers are present, chunked takes precedence and Content-Length
            // is ignored.
            transferEncoding != null && transferEncoding.contains("chunked", true) -> readChunked(input)
            contentLength != null -> {
                val n = contentLength.toLongOrNull()
                    ?: throw BadRequest(400, "Content-Length no válido")
                // Negative lengths also get 413, and the upper bound keeps n within Int range
                // before toInt.
                if (n < 0 || n > MAX_BODY_BYTES) throw BadRequest(413, "Cuerpo demasiado grande")
                readExactly(input, n.toInt())
            }
            else -> ByteArray(0)
        }
        // path drops the query string for routing, while target keeps it for forwarding upstream.
        return Request(method, target, target.substringBefore('?'), headers, body)
    }

    private fun readExactly(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            // read may return fewer bytes than asked, hence the loop; end of stream throws a plain
            // IOException, which serve logs without replying.
            val r = input.read(buf, off, n - off)
            if (r < 0) throw IOException("Cuerpo incompleto")
            off += r
        }
        return buf
    }

    private fun readChunked(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        // A separate 32 KiB budget covers size lines, chunk terminators and trailers.
        val budget = intArrayOf(MAX_HEAD_BYTES)
        while (true) {
            val sizeLine = readLine(input, budget) ?: throw IOException("Cuerpo incompleto")
            // Chunk extensions after ';' are ignored; sizes beyond Int range fail to parse and
            // give 400.
            val size = sizeLine.substringBefore(';').trim().toIntOrNull(16)
                ?: throw BadRequest(400, "Chunk no válido")
            if (size == 0) break
            // Compares against the remaining allowance, so the total never exceeds 16 MiB; with 16
            // MiB minus 10 bytes already read, an 11-byte chunk gives 413.
            if (size > MAX_BODY_BYTES - out.size()) throw BadRequest(413, "Cuerpo demasiado grande")
            out.write(readExactly(input, size))
            readLine(input, budget) // CRLF final del chunk
        }
        while (true) { // trailers, descartadas
            val t = readLine(input, budget) ?: break
            if (t.isEmpty()) break
        }
        return out.toByteArray()
    }

    private fun respond(
        out: OutputStream,
        status: Int,
        contentType: String?,
        body: ByteArray,
        extraHeaders: List<Pair<String, String>> = emptyList()
    ) {
        // Status line built from the table in reason.
        val sb = StringBuilder("HTTP/1.1 $status ${reason(status)}\r\n")
        if (contentType != null) sb.append("Content-Type: $contentType\r\n")
        sb.append("Content-Length: ${body.size}\r\n")
        // Callers that pass their own Cache-Control, such as the font and stylesheet routes,
        // replace the default no-store.
        if (extraHeaders.none { it.first == "Cache-Control" }) sb.append("Cache-Control: no-store\r\n")
        // Every response closes the connection, matching serve's single request per socket.
        sb.append("Connection: close\r\n")
        (securityHeaders + extraHeaders).forEach { sb.append("${it.first}: ${it.second}\r\n") }
        sb.append("\r\n")
        // The head is encoded as ISO-8859-1, the same charset readLine decodes with.
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }

    /**
     * Codes missing from this table get the generic phrase "Status".
     */
    private fun reason(status: Int) = when (status) {
        200 -> "OK"
        302 -> "Found"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        413 -> "Payload Too Large"
        429 -> "Too Many Requests"
        431 -> "Request Header Fields Too Large"
        502 -> "Bad Gateway"
        else -> "Status"
    }

    private fun json(out: OutputStream, status: Int, obj: JSONObject, extra: List<Pair<String, String>> = emptyList()) =
        respond(out, status, "application/json", obj.toString().toByteArray(Charsets.UTF_8), extra)

    private fun redirect(out: OutputStream, location: String, extra: List<Pair<String, String>> = emptyList()) =
        respond(out, 302, null, ByteArray(0), listOf("Location" to location) + extra)

    // ---- sesión

    private fun currentSession(req: Request): Session? {
        val raw = req.cookie(COOKIE) ?: return null
        if (raw.length > 128) return null // un token jamás es más largo
        // Lookup is by the hash of the presented token; a cookie that is not stored simply finds
        // no session.
        val s = sessions[sha256(raw)] ?: return null
        // An expired session is removed and persisted as soon as it is presented, without waiting
        // for purgeExpired.
        if (s.expires < System.currentTimeMillis()) {
            sessions.remove(s.hash)
            saveSessions()
            return null
        }
        return s
    }

    /** Defensa CORS barata: la petición debe declarar su propio origen (Host == Origin). */
    private fun sameOrigin(req: Request): Boolean {
        // Safe-method requests and requests without an Origin header always pass; a request with
        // Origin but no Host fails.
        if (req.method == "GET" || req.method == "HEAD") return true
        val origin = req.header("Origin") ?: return true
        val host = req.header("Host") ?: return false
        return origin.substringAfter("://") == host
    }

    private fun route(req: Request, out: OutputStream) {
        // Fuentes locales del panel y de la página de acceso.
        if (req.path.startsWith(MainActivity.FONT_PREFIX)) {
            // Fonts need neither a session nor an origin check, so the login page can load them;
            // unknown names give 404.
            val res = MainActivity.FONTS[req.path.removePrefix(MainActivity.FONT_PREFIX)]
            if (res != null) {
                val data = appCtx.resources.openRawResource(res).use { it.readBytes() }
                return respond(
                    out, 200, "font/ttf", data,
                    listOf("Cache-Control" to "public, max-age=31536000")
                )
            }
            return respond(out, 404, "text/plain", "No encontrado".toByteArray())
        }
        // Must come before the prefix block below, which would otherwise answer 404; it is also
        // sessionless so the stylesheet injected into the panel loads.
        if (req.path == "${PREFIX}panel.css") {
            val css = appCtx.assets.open("panel.css").use { it.readBytes() }
            return respond(
                out, 200, "text/css; charset=utf-8", css,
                listOf("Cache-Control" to "public, max-age=3600")
            )
        }

        // Endpoints propios (sin sesión)
        if (req.path.startsWith(PREFIX)) {
            // The origin check covers every gateway endpoint, including pair and poll.
            if (!sameOrigin(req)) return respond(out, 403, "text/plain", "Origen no permitido".toByteArray())
            // login and logout accept any method, while pair and poll require POST and answer 405
            // otherwise.
            return when (req.path.removePrefix(PREFIX)) {
                "login" -> respond(
                    out, 200, "text/html; charset=utf-8", loginPage().toByteArray(Charsets.UTF_8),
                    listOf("Content-Security-Policy" to LOGIN_CSP)
                )
                "pair" -> if (req.method == "POST") newPairing(req, out)
                    else respond(out, 405, null, ByteArray(0))
                "poll" -> if (req.method == "POST") poll(req, out)
                    else respond(out, 405, null, ByteArray(0))
                "logout" -> logout(req, out)
                else -> respond(out, 404, "text/plain", "No encontrado".toByteArray())
            }
        }

        // Panel detrás de la sesión: sin cookie válida, 401 en las llamadas y redirección a la
        // página de acceso en las navegaciones.
        if (currentSession(req) == null) {
            // Separates page navigations from API calls: a GET to "/", to any .html path, or with
            // an Accept header containing text/html counts as navigation.
            val isPageNav = req.method == "GET" &&
                (req.path == "/" || req.path.endsWith(".html") ||
                    (req.header("Accept")?.contains("text/html") == true))
            // For example, GET "/" is redirected to the login page, while a POST to any panel path
            // receives 401 with {"error":"login"}.
            if (isPageNav) return redirect(out, "${PREFIX}login")
            return json(out, 401, JSONObject().put("error", "login"))
        }
        // These two paths end the gateway session locally and are never forwarded upstream.
        if (req.path == "/control/logout" || req.path == "/login.html") return logout(req, out)
        // Runs after the session check; GET and HEAD always pass.
        if (!sameOrigin(req)) return respond(out, 403, "text/plain", "Origen no permitido".toByteArray())

        proxy(req, out)
    }

    // ---- rutas propias

    private fun logout(req: Request, out: OutputStream) {
        // Removes only the session matching the presented cookie, and saves only when one was
        // actually removed.
        req.cookie(COOKIE)?.let { sessions.remove(sha256(it))?.also { saveSessions() } }
        // Always redirects and clears the cookie, even when no valid session was presented.
        redirect(out, "${PREFIX}login", listOf(clearCookie))
    }

    private fun newPairing(req: Request, out: OutputStream) {
        // Purging first leaves only the last minute of timestamps in each bucket.
        purgeExpired()
        val ip = req.clientIp
        val bucket = recentByIp.getOrPut(ip) { mutableListOf() }
        val ok = synchronized(bucket) {
            // A seventh request from one clientIp within 60 s is refused; requests without
            // CF-Connecting-IP all share the "local" bucket.
            if (bucket.size >= MAX_PAIRINGS_PER_IP_PER_MIN) false
            else { bucket.add(System.currentTimeMillis()); true }
        }
        // The timestamp stays counted even when the global cap of 20 pending pairings causes the
        // refusal.
        if (!ok || pairings.size >= MAX_PAIRINGS) return json(
            out, 429, JSONObject().put("error", "Demasiadas solicitudes; espera un minuto.")
        )

        val code = newCode()
        // The poll key is returned once in plain form; only its hash is kept on the pairing.
        val poll = token(32)
        // The User-Agent is cut to 300 characters before being stored and later described in the
        // session list.
        val pairing = Pairing(
            code, sha256(poll), System.currentTimeMillis(),
            ip, req.country, (req.header("User-Agent") ?: "").take(300)
        )
        pairings[code] = pairing
        val payload = QR_SCHEME + code
        val svg = qrSvg(payload)
        // code is shown as "ABCD-2345" via chunked(4), id is the bare key the browser sends back,
        // and qr is the SVG as a Base64 data URI.
        json(
            out, 200, JSONObject()
                .put("code", code.chunked(4).joinToString("-"))
                .put("id", code)
                .put("poll", poll)
                .put("ttl", PAIRING_TTL_MS / 1000)
                .put(
                    "qr", "data:image/svg+xml;base64," +
                        Base64.encodeToString(svg.toByteArray(), Base64.NO_WRAP)
                )
        )
    }

    private fun poll(req: Request, out: OutputStream) {
        val body = try {
            JSONObject(String(req.body, Charsets.UTF_8))
        } catch (_: Exception) {
            // A body that does not parse as JSON gets 400 with status "error".
            return json(out, 400, JSONObject().put("status", "error"))
        }
        // Normalizing lets the dashed display form match the bare key.
        val id = normalizeCode(body.optString("id"))
        val presented = body.optString("poll")
        val presentedHash = sha256(presented)
        purgeExpired()
        val pairing = pairings[id]
        // An unknown id and a wrong poll key both answer "expired"; the hex digests are compared
        // with MessageDigest.isEqual, which runs in constant time.
        if (pairing == null ||
            !MessageDigest.isEqual(pairing.pollHash.toByteArray(), presentedHash.toByteArray())
        ) return json(out, 200, JSONObject().put("status", "expired"))

        // pending leaves the entry in place; denied and approved remove it, so each decision is
        // delivered once and any later poll sees "expired".
        when (pairing.approved) {
            null -> json(out, 200, JSONObject().put("status", "pending"))
            false -> {
                pairings.remove(id)
                json(out, 200, JSONObject().put("status", "denied"))
            }
            true -> {
                pairings.remove(id)
                // The session token is generated fresh and is unrelated to the poll key.
                val cookie = token(32)
                val now = System.currentTimeMillis()
                sessions[sha256(cookie)] = Session(
                    sha256(cookie), now, now + SESSION_TTL_MS,
                    pairing.ip, pairing.country, describeAgent(pairing.userAgent)
                )
                // Evicts by the oldest created time, so with 20 sessions stored, adding one drops
                // the oldest.
                while (sessions.size > MAX_SESSIONS) { // el tope: se cae la más vieja
                    sessions.values.minByOrNull { it.created }?.let { sessions.remove(it.hash) }
                }
                saveSessions()
                // Max-Age of 2,592,000 seconds matches expires; the JSON body carries only the
                // status.
                json(
                    out, 200, JSONObject().put("status", "approved"),
                    listOf(
                        "Set-Cookie" to "$COOKIE=$cookie; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=${SESSION_TTL_MS / 1000}"
                    )
                )
            }
        }
    }

    // ---- proxy hacia AdGuardHome, con streaming

    private val HOP_BY_HOP = setOf(
        "connection", "keep-alive", "proxy-connection", "proxy-authorization",
        "proxy-authenticate", "te", "trailer", "transfer-encoding", "upgrade",
        "content-length", "authorization", "cookie"
    )

    private fun proxy(req: Request, out: OutputStream) {
        // Only the root document is eligible for stylesheet injection.
        val isHtmlDoc = req.method == "GET" && (req.path == "/" || req.path == "/index.html")
        val agh = try {
            Socket().also {
                // 3-second connect timeout and 120-second read timeout; failing to connect answers
                // 502.
                it.connect(InetSocketAddress("127.0.0.1", 3000), 3_000)
                it.soTimeout = 120_000
            }
        } catch (e: IOException) {
            return respond(out, 502, "text/plain; charset=utf-8", "AdGuard Home no responde".toByteArray())
        }
        agh.use { conn ->
            // Cabeceras del cliente sin las de salto ni credenciales, Basic inyectado y, en el
            // index.html, el cuerpo pedido sin comprimir para poder pegar la hoja de estilos.
            val h = StringBuilder("${req.method} ${req.target} HTTP/1.1\r\n")
            // Names are lowercased before matching, so this drops connection headers,
            // Content-Length, and the client's Authorization and Cookie; the gateway session
            // cookie never reaches upstream.
            req.headers.forEach { (name, value) ->
                if (name.lowercase() in HOP_BY_HOP) return@forEach
                if (name.startsWith("CF-", true)) return@forEach
                if (isHtmlDoc && name.equals("Accept-Encoding", true)) return@forEach
                h.append("$name: $value\r\n")
            }
            // Credentials come from PanelAuth.basicHeader in place of anything the browser sent.
            h.append("Authorization: ${PanelAuth.basicHeader(appCtx)}\r\n")
            // Length recomputed because a chunked request body has already been decoded into
            // req.body.
            h.append("Content-Length: ${req.body.size}\r\n")
            // Asks upstream to close the connection after responding; readBytes and copyTo below
            // read until end of stream.
            h.append("Connection: close\r\n\r\n")
            conn.getOutputStream().apply { write(h.toString().toByteArray(Charsets.ISO_8859_1)); write(req.body); flush() }

            val input = BufferedInputStream(conn.getInputStream())
            val budget = intArrayOf(MAX_HEAD_BYTES)
            val statusLine = readLine(input, budget)
                ?: return respond(out, 502, null, ByteArray(0))
            val resp = StringBuilder(statusLine).append("\r\n")
            val headers = ArrayList<String>()
            while (true) {
                val line = readLine(input, budget) ?: break
                if (line.isEmpty()) break
                val name = line.substringBefore(':').trim().lowercase()
                // Upstream cookies are dropped so the browser only ever holds the gateway cookie;
                // connection headers are replaced by the gateway's own.
                if (name == "connection" || name == "keep-alive" || name == "set-cookie") continue
                // Avoids duplicates of the headers appended below.
                if (securityHeaders.any { it.first.equals(name, true) }) continue
                headers.add(line)
            }
            val isHtml = headers.any { it.lowercase().let { l -> l.startsWith("content-type:") && l.contains("text/html") } }
            val chunked = headers.any { it.lowercase().let { l -> l.startsWith("transfer-encoding:") && l.contains("chunked") } }
            val encoded = headers.any { it.lowercase().startsWith("content-encoding:") }

            // Rewritten only for the root document when it is HTML and carries no
            // Content-Encoding; every other response is streamed.
            if (isHtmlDoc && isHtml && !encoded) {
                // Pegar el enlace a la hoja de estilos antes del cierre de <head>.
                val raw = if (chunked) readChunked(input) else input.readBytes()
                // Only the first "</head>" is replaced; without one, the body passes through
                // unchanged.
                val html = String(raw, Charsets.UTF_8)
                    .replaceFirst(
                        "</head>",
                        "<link rel=\"stylesheet\" href=\"${PREFIX}panel.css\"></head>"
                    )
                    .toByteArray(Charsets.UTF_8)
                // Framing and validator headers are removed because the body changed; a fresh
                // Content-Length is written below.
                headers.removeAll {
                    val l = it.lowercase()
                    l.startsWith("content-length:") || l.startsWith("transfer-encoding:") ||
                        l.startsWith("etag:") || l.startsWith("last-modified:")
                }
                headers.forEach { resp.append(it).append("\r\n") }
                resp.append("Content-Length: ${html.size}\r\nCache-Control: no-store\r\nConnection: close\r\n")
                securityHeaders.forEach { resp.append("${it.first}: ${it.second}\r\n") }
                resp.append("\r\n")
                out.write(resp.toString().toByteArray(Charsets.ISO_8859_1))
                out.write(html)
                out.flush()
            } else {
                // Resto: el cuerpo de AGH se reenvía tal cual, al vuelo.
                headers.forEach { resp.append(it).append("\r\n") }
                resp.append("Connection: close\r\n")
                securityHeaders.forEach { resp.append("${it.first}: ${it.second}\r\n") }
                resp.append("\r\n")
                out.write(resp.toString().toByteArray(Charsets.ISO_8859_1))
                input.copyTo(out)
                out.flush()
            }
        }
    }

    // ---- página de acceso con QR

    private fun loginPage(): String {
        // The app title is interpolated into the page title and the brand line.
        val name = appCtx.getString(R.string.title)
        // The script posts to the relative URLs "pair" and "poll", which resolve under the gateway
        // prefix. It polls every 2 s, or 4 s after a network error, requests a new pairing on
        // deadline or "expired", and on "approved" navigates to "/". The bar width is remaining ms
        // divided by ttl×10, so 45,000 ms left of 90 s gives 50%.
        return """
<!DOCTYPE html>
<html lang="es"><head>
<meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<meta name="robots" content="noindex,nofollow">
<title>$name · acceso</title>
<style>
@font-face{font-family:Geist;font-weight:400;src:url(/__aghome_font/geist-400.ttf)}
@font-face{font-family:Geist;font-weight:500;src:url(/__aghome_font/geist-500.ttf)}
@font-face{font-family:Geist;font-weight:600;src:url(/__aghome_font/geist-600.ttf)}
@font-face{font-family:'Geist Mono';font-weight:500;src:url(/__aghome_font/geist-mono-500.ttf)}
:root{color-scheme:light dark;--bg:#fafafa;--card:#fff;--fg:#171717;--fg2:#4d4d4d;--fg3:#8f8f8f;
--border:#ebebeb;--border2:#d9d9d9;--fill:#f2f2f2;--primary:#171717;--primary-fg:#fff;
--red:#cb2a2f;--red-bg:#fff0f0;--green:#45a557}
@media(prefers-color-scheme:dark){:root{--bg:#0a0a0a;--card:#0a0a0a;--fg:#ededed;--fg2:#a1a1a1;--fg3:#707070;
--border:#242424;--border2:#2e2e2e;--fill:#1a1a1a;--primary:#ededed;--primary-fg:#0a0a0a;
--red:#ff6166;--red-bg:#2b0e10}}
*{box-sizing:border-box}
body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:var(--bg);color:var(--fg);
font:14px/1.5 Geist,-apple-system,system-ui,'Segoe UI',Roboto,sans-serif;-webkit-font-smoothing:antialiased}
main{background:var(--card);border:1px solid var(--border);border-radius:12px;padding:32px;max-width:400px;width:calc(100% - 32px)}
.brand{display:flex;align-items:center;gap:10px;margin-bottom:24px;font-weight:600;font-size:15px}
.logo{width:28px;height:28px;border-radius:7px;background:var(--primary);display:grid;place-items:center}
.logo svg{width:17px;height:17px;fill:var(--primary-fg)}
h1{font-size:24px;font-weight:600;letter-spacing:-.04em;margin:0 0 4px}
p{color:var(--fg2);margin:0}
.qrbox{margin:24px 0 16px;border:1px solid var(--border);border-radius:8px;padding:16px;display:flex;flex-direction:column;align-items:center;gap:12px}
#qr{width:208px;height:208px;border-radius:4px;background:#fff;display:block}
#code{font:500 18px 'Geist Mono',ui-monospace,Menlo,monospace;letter-spacing:.08em}
.timer{height:2px;width:100%;background:var(--fill);border-radius:2px;overflow:hidden}
.timer>i{display:block;height:100%;background:var(--fg);width:100%;transition:width 1s linear}
ol{color:var(--fg2);padding-left:18px;margin:0;font-size:13px}
ol li{margin:4px 0}b{color:var(--fg);font-weight:500}
.status{display:flex;align-items:center;gap:8px;font-size:13px;color:var(--fg2);margin-top:16px}
.dot{width:8px;height:8px;border-radius:50%;background:#f5a623;flex:none}
.status.ok .dot{background:var(--green)}.status.err{color:var(--red)}.status.err .dot{background:var(--red)}
button{margin-top:16px;width:100%;height:40px;border:0;border-radius:6px;background:var(--primary);color:var(--primary-fg);
font:500 14px Geist,system-ui,sans-serif;cursor:pointer}
button:hover{opacity:.88}
</style></head><body><main>
<div class="brand"><span class="logo"><svg viewBox="0 0 24 24"><path d="M12,1L3,5v6c0,5.55 3.84,10.74 9,12 5.16,-1.26 9,-6.45 9,-12V5l-9,-4zM10,17l-4,-4 1.41,-1.41L10,14.17l6.59,-6.59L18,9l-8,8z"/></svg></span>$name</div>
<h1>Acceso al panel</h1>
<p>Escanea el código con la app del teléfono para entrar.</p>
<div class="qrbox">
<img id="qr" alt="Código QR de acceso">
<div id="code">····-····</div>
<div class="timer"><i id="bar"></i></div>
</div>
<ol>
<li>Abre la app en el teléfono donde corre el filtro.</li>
<li>Ve a <b>Más → Acceso remoto</b> y toca <b>Escanear QR del navegador</b>.</li>
<li>Confirma el acceso. Si no puedes escanear, teclea el código.</li>
</ol>
<div class="status" id="st"><span class="dot"></span><span id="msg">Generando código…</span></div>
<button id="again" hidden>Generar otro código</button>
</main>
<script>
(function(){
  var msg=document.getElementById('msg'),st=document.getElementById('st'),bar=document.getElementById('bar'),
      qr=document.getElementById('qr'),code=document.getElementById('code'),again=document.getElementById('again');
  var cur=null,timer=null,deadline=0;
  function post(url,body){return fetch(url,{method:'POST',headers:{'Content-Type':'application/json'},
    body:JSON.stringify(body||{}),credentials:'same-origin'}).then(function(r){return r.json().then(function(j){j._s=r.status;return j;});});}
  function fail(t){clearTimeout(timer);cur=null;msg.textContent=t;st.className='status err';qr.style.visibility='hidden';again.hidden=false;}
  function start(){
    again.hidden=true;st.className='status';msg.textContent='Generando código…';
    post('pair').then(function(j){
      if(j._s!==200){fail(j.error||'No se pudo generar el código.');return;}
      cur=j;deadline=Date.now()+j.ttl*1000;qr.src=j.qr;qr.style.visibility='visible';code.textContent=j.code;
      msg.textContent='Esperando la aprobación en el teléfono…';tick();
    }).catch(function(){fail('Sin conexión con el teléfono.');});
  }
  function tick(){
    if(!cur)return;
    if(Date.now()>deadline){start();return;}
    bar.style.width=Math.max(0,(deadline-Date.now())/(cur.ttl*10))+'%';
    post('poll',{id:cur.id,poll:cur.poll}).then(function(j){
      if(j.status==='approved'){st.className='status ok';msg.textContent='Acceso concedido. Entrando…';location.replace('/');return;}
      if(j.status==='denied'){fail('El acceso se rechazó en el teléfono.');return;}
      if(j.status==='expired'){start();return;}
      timer=setTimeout(tick,2000);
    }).catch(function(){timer=setTimeout(tick,4000);});
  }
  again.onclick=start;start();
})();
</script>
</body></html>
""".trimIndent()
    }
}
