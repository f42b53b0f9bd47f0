package com.fenteza.app

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Gestiona el proceso cloudflared.
 *
 * Dos modos: un túnel con dominio propio (token del panel de Zero Trust) o un
 * enlace temporal de trycloudflare.com.
 */
object TunnelRunner {

    private const val TAG = "TunnelRunner"
    private const val BINARY = "libcloudflared.so"

    const val CLOUDFLARED_VERSION = "2026.10.7"

    enum class State { STOPPED, CONNECTING, CONNECTED, ERROR }

    /** Todo lo que define qué túnel se quiere tener arriba. Cambiar cualquier campo
     *  (token, modo) reinicia el proceso; si no cambia, start es idempotente. */
    data class Config(val quick: Boolean, val token: String?)

    @Volatile var state = State.STOPPED
        private set

    /** URLs públicas por las que se alcanza AdGuard. */
    @Volatile var urls: List<String> = emptyList()
        private set

    /** Último error legible, o null. */
    @Volatile var message: String? = null
        private set

    /** Reglas de ingress cuyo servicio no apunta a AdGuard en el puerto 3001,
     *  como "host → servicio". */
    @Volatile var badServices: List<String> = emptyList()
        private set

    // El proceso vivo, para pararlo al apagar.
    private var process: Process? = null

    // Configuración que se quiere mantener arriba; null si está parado.
    @Volatile private var wanted: Config? = null
    private val lock = Any()

    private var loginProcess: Process? = null

    @Volatile var loginUrl: String? = null
        private set

    /** Log del proceso cloudflared. */
    fun logFile(ctx: Context) = File(AdGuardRunner.workDir(ctx), "cloudflared.log")

    private fun bin(ctx: Context) = File(ctx.applicationInfo.nativeLibraryDir, BINARY)
    private fun home(ctx: Context) = AdGuardRunner.workDir(ctx).also { it.mkdirs() }

    private fun env(ctx: Context, pb: ProcessBuilder) {
        val tmp = File(ctx.cacheDir, "cfd-tmp").apply { mkdirs() }
        pb.environment().apply {
            put("HOME", home(ctx).absolutePath)
            put("TMPDIR", tmp.absolutePath)
            // Certificados raíz del sistema Android.
            put("SSL_CERT_DIR", "/apex/com.android.conscrypt/cacerts:/system/etc/security/cacerts")
        }
    }

    /** Arranca, o no hace nada si ya corre esta misma configuración. */
    @Synchronized
    fun start(ctx: Context, config: Config) {
        // Config is a data class, so the same quick flag and token make this a no-op.
        if (wanted == config) return
        // Clearing wanted first makes the old supervisor loop see its config is no longer wanted
        // and exit.
        if (wanted != null) stop()
        wanted = config
        message = null
        urls = emptyList()
        badServices = emptyList()
        state = State.CONNECTING
        val app = ctx.applicationContext
        thread(name = "cloudflared") { superviseLoop(app, config) }
    }

    @Synchronized
    fun stop() {
        if (wanted == null && process == null) return
        wanted = null
        // Wakes a supervisor sleeping in its backoff so it exits now.
        synchronized(lock) { (lock as java.lang.Object).notifyAll() }
        process?.let {
            it.destroy()
            // Asks the process to end, and forces it after 3 s.
            if (!it.waitFor(3, TimeUnit.SECONDS)) it.destroyForcibly()
        }
        process = null
        connections = 0
        urls = emptyList()
        badServices = emptyList()
        state = State.STOPPED
    }

    /** Reintenta mientras siga siendo la configuración deseada, con backoff
     *  exponencial; si el proceso duró más de dos minutos el backoff vuelve a
     *  empezar. */
    private fun superviseLoop(ctx: Context, config: Config) {
        AdGuardRunner.killStale(BINARY)
        var backoff = 5_000L
        while (wanted == config) {
            val since = System.currentTimeMillis()
            try {
                runOnce(ctx, config)
            } catch (t: Exception) {
                Log.w(TAG, "cloudflared falló", t)
                message = t.message ?: t.toString()
            }
            // A stop or config change during the run ends the loop without showing ERROR.
            if (wanted != config) break
            connections = 0
            state = State.ERROR
            // A run longer than two minutes counts as healthy, so the next retry waits 5 s again.
            if (System.currentTimeMillis() - since > 120_000L) backoff = 5_000L
            // wanted is re-checked under the lock that stop notifies on. A stop between the
            // earlier check and wait() therefore can't be missed, and the wait ends early.
            synchronized(lock) { if (wanted == config) (lock as java.lang.Object).wait(backoff) }
            // Waits go 5, 10, 20, 40, then 60 s, and stay at 60 s.
            backoff = (backoff * 2).coerceAtMost(60_000L)
            if (wanted == config) state = State.CONNECTING
        }
    }

    private fun runOnce(ctx: Context, config: Config) {
        val b = bin(ctx)
        if (!b.exists()) throw IllegalStateException("No se encuentra $BINARY")
        val log = logFile(ctx)
        // Size is checked only before each run, so one run can grow the log past 512 KiB.
        if (log.length() > MAX_LOG_BYTES) log.delete()
        val args = buildList {
            add(b.absolutePath)
            add("tunnel")
            add("--no-autoupdate")
            add("--loglevel"); add("info")
            // Puerto de métricas efímero en loopback.
            add("--metrics"); add("127.0.0.1:0")
            add("--management-diagnostics=false")
            if (config.quick) { add("--url"); add(ORIGIN) } else add("run")
        }
        val pb = ProcessBuilder(args).apply {
            directory(home(ctx))
            redirectErrorStream(true)
            env(ctx, this)
            // In quick mode the token variable is removed, so an inherited value can't reach this
            // process.
            if (config.quick) environment().remove("TUNNEL_TOKEN")
            else environment()["TUNNEL_TOKEN"] = config.token
        }
        // Shares the monitor with start and stop. Checking wanted here means a stop that ran after
        // the loop's own check can't leave a started process that stop never sees.
        val p = synchronized(this) {
            if (wanted != config) return
            pb.start().also { process = it }
        }
        FileWriter(log, true).use { w ->
            w.write("---- ${Date()} ${if (config.quick) "enlace temporal" else "dominio propio"}\n")
            p.inputStream.bufferedReader().forEachLine { line ->
                w.write(line); w.write("\n"); w.flush()
                parse(line, config)
            }
        }
        val code = p.waitFor()
        // Identity check, so a process started by a newer run is not cleared.
        synchronized(this) { if (process === p) process = null }
        // A message parsed from the output is kept over the generic exit text.
        if (wanted == config && message == null) message = "cloudflared terminó (código $code)"
    }

    @Volatile private var connections = 0

    private fun parse(line: String, config: Config) {
        if (config.quick) {
            QUICK_URL.find(line)?.let { urls = listOf(it.value) }
        }
        when {
            line.contains("Registered tunnel connection") -> {
                connections++
                state = State.CONNECTED
                message = null
            }
            line.contains("Unregistered tunnel connection") ||
                line.contains("Connection terminated") -> {
                // Stays at zero if more end lines than registrations are seen.
                connections = (connections - 1).coerceAtLeast(0)
                // Skipped after stop so STOPPED is not overwritten.
                if (connections == 0 && wanted != null) state = State.CONNECTING
            }
            line.contains("Updated to new configuration") -> parseIngress(line)
            // Must come before the generic ERR branch, because when picks the first match.
            line.contains("is not valid") -> message =
                ctxString(R.string.err_token_rejected, line.substringAfter(" ERR ").trim())
            // Solo se informan errores mientras no haya conexión.
            line.contains(" ERR ") && state != State.CONNECTED && !isNoise(line) -> {
                // Si la línea trae error="…", se toma ese texto.
                val cause = ERROR_FIELD.find(line)?.groupValues?.get(1)
                    ?: line.substringAfter(" ERR ").trim()
                message = when {
                    "Failed to get tunnel" in cause || "Unauthorized" in cause ->
                        ctxString(R.string.err_token_rejected, cause)
                    else -> cause.take(240)
                }
            }
        }
    }

    /** Errores que no impiden que el túnel funcione. */
    private fun isNoise(line: String) =
        listOf("fetch features", "DNS local resolver", "ICMP", "cfd-features").any(line::contains)

    /** El ingress llega como JSON dentro de la línea de log. Un fallo al leerlo
     *  no debe tirar el proceso supervisado. */
    private fun parseIngress(line: String) {
        try {
            // Takes the text between config=" and " version=, for example
            // config="{\"ingress\":[]}" version=3 gives {\"ingress\":[]}. Without a version field
            // it falls back to the last quote.
            val blob = line.substringAfter("config=\"", "")
                .substringBeforeLast("\" version=", "")
                .ifEmpty { line.substringAfter("config=\"", "").substringBeforeLast("\"") }
            if (blob.isEmpty()) return
            // Escaped quotes are undone before escaped backslashes.
            val json = blob.replace("\\\"", "\"").replace("\\\\", "\\")
            val rules = JSONObject(json).optJSONArray("ingress") ?: return
            val good = mutableListOf<String>()
            val bad = mutableListOf<String>()
            for (i in 0 until rules.length()) {
                val rule = rules.getJSONObject(i)
                // Blank and wildcard hostnames go into neither list.
                val host = rule.optString("hostname").ifBlank { null }
                    ?.takeUnless { it.contains("*") } ?: continue
                val svc = rule.optString("service")
                if (svc.matches(SERVICE_OK)) good += "https://$host" else bad += "$host → $svc"
            }
            // Replaces both lists on each configuration update, even with empty lists.
            urls = good
            badServices = bad
        } catch (t: Exception) {
            Log.w(TAG, "No se pudo leer la configuración del túnel", t)
        }
    }

    // --- Token -----------------------------------------------------------------

    /** Obtiene el UUID del túnel leyendo el campo "t" del JSON en base64 que
     *  contiene el token; null si no tiene ese formato. */
    fun tunnelIdOf(token: String): String? {
        // Tries the standard alphabet first, then the URL-safe one.
        for (flags in intArrayOf(Base64.DEFAULT, Base64.URL_SAFE)) {
            try {
                val json = JSONObject(String(Base64.decode(token, flags)))
                val id = json.optString("t")
                // Only a JSON with "a" and "s" and a UUID in "t" counts as a token.
                if (json.has("a") && json.has("s") && id.matches(TUNNEL_ID)) return id
            } catch (_: Exception) { }
        }
        return null
    }

    /** Acepta el token o el ID de túnel; en el segundo caso exige sesión y pide el
     *  token a cloudflared. Lo devuelto es siempre el token. */
    fun resolveToken(ctx: Context, input: String): String {
        // Token-like text wins over a UUID. If it doesn't decode, this fails with no fallback to
        // the tunnel-ID path.
        TOKEN_IN_TEXT.find(input)?.let {
            if (tunnelIdOf(it.value) == null) throw IllegalArgumentException(ctx.getString(R.string.err_token_format))
            return it.value
        }
        TUNNEL_ID.find(input)?.let { uuid ->
            if (!isLoggedIn(ctx)) throw IllegalArgumentException(ctx.getString(R.string.err_tunnel_id_needs_login))
            val pb = ProcessBuilder(bin(ctx).absolutePath, "tunnel", "--origincert", cert(ctx).absolutePath, "token", uuid.value)
            pb.directory(home(ctx))
            pb.redirectErrorStream(true)
            env(ctx, pb)
            val p = pb.start()
            // The output is read once the process has ended or been killed after 60 s.
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly()
            val out = p.inputStream.bufferedReader().readText()
            // The last output line explains the failure.
            return TOKEN_IN_TEXT.find(out)?.value ?: throw IllegalArgumentException(
                ctx.getString(R.string.err_tunnel_id_rejected, out.trim().lines().lastOrNull().orEmpty())
            )
        }
        throw IllegalArgumentException(ctx.getString(R.string.err_token_format))
    }

    // --- Sesión (para el modo ID de túnel) -------------------------------------

    // En HOME/.cloudflared/cert.pem, para pasarlo a --origincert.
    fun cert(ctx: Context) = File(home(ctx), ".cloudflared/cert.pem")

    fun isLoggedIn(ctx: Context) = cert(ctx).isFile

    /** Lanza la autorización y devuelve la URL para abrir en el navegador. */
    @Synchronized
    fun startLogin(ctx: Context): String {
        loginProcess?.destroy()
        loginUrl = null
        val pb = ProcessBuilder(bin(ctx).absolutePath, "tunnel", "login")
        pb.directory(home(ctx))
        pb.redirectErrorStream(true)
        env(ctx, pb)
        val p = pb.start()
        loginProcess = p
        // Salida acumulada, para explicar el fallo si no aparece la URL.
        val tail = StringBuilder()
        // Daemon, so this reader never keeps the JVM alive.
        thread(isDaemon = true, name = "cloudflared-login") {
            p.inputStream.bufferedReader().forEachLine { line ->
                synchronized(tail) { tail.append(line).append('\n') }
                LOGIN_URL.find(line)?.let { loginUrl = it.value }
            }
            // Output has ended, so there is no live login URL anymore.
            loginUrl = null
        }
        // Espera la URL hasta unos 15 s, o hasta que el proceso muera.
        for (i in 0 until 30) {
            loginUrl?.let { return it }
            if (!p.isAlive) break
            Thread.sleep(500)
        }
        return loginUrl ?: run {
            p.destroy()
            // Reports the last three output lines.
            throw IllegalStateException(synchronized(tail) { tail.toString().trim().lines().takeLast(3).joinToString("\n") })
        }
    }

    @Synchronized
    fun logout(ctx: Context) {
        loginProcess?.destroy()
        loginProcess = null
        loginUrl = null
        cert(ctx).delete()
    }

    // --- Contexto --------------------------------------------------------------

    @Volatile private var appCtx: Context? = null

    /** Guarda el contexto de la app para sacar de recursos los textos de error. */
    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    /**
     * Before init, the raw argument is returned without the resource text.
     */
    private fun ctxString(id: Int, arg: String): String =
        appCtx?.getString(id, arg) ?: arg

    // Servicio de ingress que apunta a AdGuard local.
    private val SERVICE_OK = Regex("https?://(127\\.0\\.0\\.1|localhost|0\\.0\\.0\\.0):${RemoteGateway.PORT}/?")
    // error="…" dentro de una línea de log.
    private val ERROR_FIELD = Regex("error=\"([^\"]+)\"")
    private val QUICK_URL = Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")
    private val TUNNEL_ID = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    /**
     * Matches "eyJ" plus 40 to 4000 characters, so 43 to 4003 in all.
     */
    private val TOKEN_IN_TEXT = Regex("eyJ[A-Za-z0-9+/=_-]{40,4000}")
    private val LOGIN_URL = Regex("https://dash\\.cloudflare\\.com/argotunnel\\S+")

    /** Destino del modo temporal. */
    private const val ORIGIN = "http://127.0.0.1:${RemoteGateway.PORT}"

    /** Tamaño a partir del cual se borra el log al arrancar. */
    private const val MAX_LOG_BYTES = 512 * 1024
}
