package com.fenteza.app

import java.net.Socket
import org.json.JSONObject

/** A remote browser talking to RemoteGateway on 127.0.0.1:3001, as the tunnel hands it on. */
class Browser(private val ip: String) {
    var cookie: String? = null

    class Response(val head: String, val body: String) {
        val status get() = head.substringAfter(' ').take(3).toInt()
        fun header(name: String) = head.lines().firstOrNull { it.startsWith("$name:", true) }?.substringAfter(':')?.trim()
        fun json() = JSONObject(body)
    }

    fun http(method: String, path: String, body: String = "", vararg headers: String): Response =
        Socket("127.0.0.1", RemoteGateway.PORT).use { s ->
            s.soTimeout = 20_000
            val extra = headers.toList() + listOfNotNull(cookie?.let { "Cookie: theme=dark; __Host-aghome=$it" })
            s.getOutputStream().write(
                ("$method $path HTTP/1.1\r\nHost: 127.0.0.1:3001\r\nCF-Connecting-IP: $ip\r\nCF-IPCountry: ES\r\n" +
                    "User-Agent: Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/140.0 Safari/537.36\r\n" +
                    extra.joinToString("") { "$it\r\n" } + "Content-Length: ${body.toByteArray().size}\r\n\r\n$body")
                    .toByteArray()
            )
            val all = String(s.getInputStream().readBytes())
            Response(all.substringBefore("\r\n\r\n"), all.substringAfter("\r\n\r\n"))
        }

    fun pair() = http("POST", "/__aghome/pair", "{}").json()

    /** Something listens on the gateway's port; a closed gateway's socket can linger a moment after stop. */
    fun reachable() = try {
        Socket("127.0.0.1", RemoteGateway.PORT).close()
        true
    } catch (e: java.io.IOException) {
        false
    }

    /** Polls the pairing; an approval's cookie is kept for the next requests. */
    fun poll(pairing: JSONObject): String {
        val r = http("POST", "/__aghome/poll", JSONObject().put("id", pairing.getString("id")).put("poll", pairing.getString("poll")).toString())
        r.header("Set-Cookie")?.let { cookie = it.substringAfter("__Host-aghome=").substringBefore(';') }
        return r.json().getString("status")
    }
}
