package com.fenteza.app

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import org.json.JSONObject
import org.mindrot.jbcrypt.BCrypt

/**
 * Credenciales de la app para el panel de AdGuard Home: una contraseña
 * aleatoria guardada junto a su bcrypt en un JSON aparte. El hash se
 * escribe en el bloque `users:` del YAML y la contraseña sirve para
 * Basic Auth y para iniciar sesión en el panel local.
 */
object PanelAuth {

    /**
     * Fixed user name written to the YAML, sent in Basic Auth and in the login body, so all three
     * always agree.
     */
    const val USER = "aghome"

    private data class Credential(val password: String, val hash: String)

    private const val BCRYPT_COST = 4

    @Volatile
    private var cached: Credential? = null

    private fun file(ctx: Context) = File(AdGuardRunner.workDir(ctx), "panel.cred")

    /** Lee la credencial guardada o, si no hay una válida, genera y guarda una nueva. */
    @Synchronized
    private fun credential(ctx: Context): Credential {
        // Cached after the first call, so the file is read and the hash computed at most once per
        // process.
        cached?.let { return it }
        val c = file(ctx)
        val loaded = try {
            // A missing file, broken JSON or missing key all fall through to generating a new
            // credential; the old hash in the conf then stops matching until ensureInConfig runs.
            JSONObject(c.readText()).let { Credential(it.getString("password"), it.getString("hash")) }
        } catch (e: Exception) {
            // 32 random bytes give 43 URL-safe characters with no padding, below bcrypt's 72-byte
            // input limit.
            val password = Base64.encodeToString(
                ByteArray(32).also { SecureRandom().nextBytes(it) },
                Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
            )
            val hash = BCrypt.hashpw(password, BCrypt.gensalt(BCRYPT_COST))
            c.parentFile?.mkdirs()
            // Written to a temp file and renamed so panel.cred is never seen half-written.
            val tmp = File(c.parent, c.name + ".tmp")
            tmp.writeText(JSONObject().put("password", password).put("hash", hash).toString())
            tmp.renameTo(c)
            Credential(password, hash)
        }
        cached = loaded
        return loaded
    }

    /** Cabecera `Authorization: Basic` del usuario de la app. */
    fun basicHeader(ctx: Context): String = "Basic " + Base64.encodeToString(
        "$USER:${credential(ctx).password}".toByteArray(),
        Base64.NO_WRAP,
    )

    /**
     * Deja el usuario de la app como bloque `users:` de primer nivel del
     * conf; no reescribe el fichero si el bloque ya coincide.
     */
    fun ensureInConfig(ctx: Context, conf: File) {
        val cred = credential(ctx)
        val entry = listOf(
            "users:",
            "  - name: $USER",
            "    password: '${cred.hash}'",
        )
        val lines = conf.readLines().toMutableList()
        // Only a top-level key matches, because an indented "users:" does not start the line.
        val usersIdx = lines.indexOfFirst { it.startsWith("users:") }

        if (usersIdx < 0) {
            lines.addAll(entry)
        } else {
            // El bloque sigue mientras las líneas estén indentadas o sean elementos de lista.
            val end = (usersIdx + 1 until lines.size).firstOrNull { i ->
                !lines[i].startsWith(" ") && !lines[i].startsWith("-")
            } ?: lines.size
            fun norm(l: String) = l.replace("'", "").replace("\"", "")
            val block = lines.subList(usersIdx, end)
            // Quotes are ignored so the same hash still matches if the YAML was rewritten with
            // other quoting, and the file is left untouched.
            if (block.map(::norm) == entry.map { it.replace("'", "") }) return
            // Clearing the subList view removes those lines from lines; the entry then goes in at
            // the same position.
            block.clear()
            lines.addAll(usersIdx, entry)
        }

        val tmp = File(conf.parent, conf.name + ".tmp")
        // Always ends with a newline.
        tmp.writeText(lines.joinToString("\n", postfix = "\n"))
        if (!tmp.renameTo(conf)) {
            throw IOException("No se pudo actualizar ${conf.name}")
        }
    }

    /**
     * Inicia sesión en el panel local y devuelve el valor de la cookie
     * `agh_session`, o null si no se pudo.
     */
    fun login(ctx: Context): String? {
        val url = URL(MainActivity.PANEL_URL + "control/login")
        (url.openConnection() as HttpURLConnection).run {
            return try {
                requestMethod = "POST"
                connectTimeout = 3000
                readTimeout = 10000
                // A redirect is not followed; it is not 200, so it yields null.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                val body = JSONObject()
                    .put("name", USER)
                    .put("password", credential(ctx).password)
                    .toString()
                outputStream.use { it.write(body.toByteArray()) }
                // The finally block still disconnects on this early return.
                if (responseCode != 200) return null
                // "agh_session=abc; Path=/" yields "abc".
                headerFields["Set-Cookie"].orEmpty()
                    .firstOrNull { it.startsWith("agh_session=") }
                    ?.substringBefore(';')
                    ?.substringAfter('=')
            } catch (e: Exception) {
                null
            } finally {
                disconnect()
            }
        }
    }
}
