package com.fenteza.app

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Gestiona el proceso de AdGuard Home: su config, su arranque desde las librerías nativas de la
 * app y su parada.
 */
object AdGuardRunner {

    private const val TAG = "AdGuardRunner"
    private const val BINARY = "libAdGuardHome.so"
    private const val CONFIG = "AdGuardHome.yaml"

    /** Pausa entre comprobaciones de las listas de filtros. */
    private const val FILTER_RETRY_MS = 3_000L

    // El proceso vivo; null si está parado o lo paró stop().
    private var process: Process? = null

    /** Carpeta de la config y los datos de AdGuard Home. */
    fun workDir(ctx: Context) = File(ctx.filesDir, "adguard")

    /** Salida del proceso de AdGuard Home. */
    fun logFile(ctx: Context) = File(workDir(ctx), "AdGuardHome.log")

    /**
     * Escribe la config si no hay ninguna, deja en ella el usuario de la app y arranca el binario.
     * Si el proceso termina sin stop(), llama a onExit con su código.
     */
    @Synchronized
    fun start(ctx: Context, onExit: (Int) -> Unit) {
        stop()
        val dir = workDir(ctx).also { it.mkdirs() }
        val conf = File(dir, CONFIG)
        if (!conf.exists()) conf.writeText(DEFAULT_CONFIG)
        PanelAuth.ensureInConfig(ctx, conf)
        killStale(BINARY)
        val bin = File(ctx.applicationInfo.nativeLibraryDir, BINARY)
        val p = ProcessBuilder(
            bin.absolutePath, "-c", conf.absolutePath, "-w", dir.absolutePath, "--no-check-update"
        )
            .directory(dir)
            .redirectErrorStream(true)
            .redirectOutput(logFile(ctx))
            .start()
        process = p
        thread(isDaemon = true, name = "agh-wait") {
            val code = p.waitFor()
            // Solo la salida del proceso actual cuenta; la que provoca stop() no se notifica.
            val unexpected = synchronized(this) { (process === p).also { if (it) process = null } }
            if (unexpected) onExit(code)
        }
    }

    @Synchronized
    fun stop() {
        val p = process ?: return
        process = null
        p.destroy()
        if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly()
    }

    /** El panel web responde en 127.0.0.1:3000. */
    fun isReady(): Boolean = try {
        (URL(MainActivity.PANEL_URL).openConnection() as HttpURLConnection).run {
            connectTimeout = 1000
            readTimeout = 3000
            instanceFollowRedirects = false
            try {
                responseCode > 0
            } finally {
                disconnect()
            }
        }
    } catch (e: IOException) {
        false
    }

    /**
     * Mientras keepGoing() se cumpla, pide el estado de las listas y, si alguna activa no tiene
     * reglas cargadas, pide actualizarlas y lo vuelve a comprobar tras una pausa.
     */
    fun ensureFiltersLoaded(ctx: Context, keepGoing: () -> Boolean) {
        while (keepGoing()) {
            try {
                val filters = JSONObject(api(ctx, "GET", "control/filtering/status", null))
                    .optJSONArray("filters")
                val missing = (0 until (filters?.length() ?: 0)).map { filters!!.getJSONObject(it) }
                    .any { it.optBoolean("enabled") && it.optInt("rules_count") == 0 }
                if (!missing) return
                api(ctx, "POST", "control/filtering/refresh", "{\"whitelist\":false}")
            } catch (e: Exception) {
                Log.d(TAG, "Filtros aún sin comprobar: ${e.message}")
            }
            Thread.sleep(FILTER_RETRY_MS)
        }
    }

    private fun api(ctx: Context, method: String, path: String, body: String?): String =
        (URL(MainActivity.PANEL_URL + path).openConnection() as HttpURLConnection).run {
            try {
                requestMethod = method
                connectTimeout = 3000
                readTimeout = 60_000
                setRequestProperty("Authorization", PanelAuth.basicHeader(ctx))
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                }
                if (responseCode != 200) throw IOException("$path: HTTP $responseCode")
                inputStream.bufferedReader().use { it.readText() }
            } finally {
                disconnect()
            }
        }

    /** Termina los procesos de ese binario que quedaran de una ejecución anterior de la app. */
    fun killStale(binary: String) {
        File("/proc").listFiles()?.forEach { dir ->
            val pid = dir.name.toIntOrNull() ?: return@forEach
            val args = try {
                File(dir, "cmdline").readText().split('\u0000')
            } catch (e: IOException) {
                return@forEach
            }
            // Un script lleva el intérprete delante, así que se miran los dos primeros argumentos.
            if (args.take(2).any { it.endsWith("/$binary") }) {
                Log.i(TAG, "Se termina el proceso $pid de $binary")
                try {
                    ProcessBuilder("kill", "-9", "$pid").start().waitFor()
                } catch (e: IOException) {
                    Log.w(TAG, "No se pudo terminar el proceso $pid", e)
                }
            }
        }
    }

    /** Config inicial: panel en 127.0.0.1:3000, DNS en 127.0.0.1:15353 y la lista de AdGuard. */
    private val DEFAULT_CONFIG = """
        http:
          address: 127.0.0.1:3000
        dns:
          bind_hosts:
            - 127.0.0.1
          port: 15353
          upstream_dns:
            - https://dns10.quad9.net/dns-query
        filtering:
          protection_enabled: true
          filtering_enabled: true
        filters:
          - enabled: true
            url: https://adguardteam.github.io/HostlistsRegistry/assets/filter_1.txt
            name: AdGuard DNS filter
            id: 1
        schema_version: 29

    """.trimIndent()
}
