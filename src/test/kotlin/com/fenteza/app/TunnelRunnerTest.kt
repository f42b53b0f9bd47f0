/*
 * Runs TunnelRunner on its own, with the cloudflared binary taken from the folder Phone sets as
 * nativeLibraryDir. The tests cover a quick tunnel that waits for the gateway, a named tunnel
 * whose URLs and warnings come from the ingress list, and turning pasted text into a token with
 * and without a Cloudflare login. Teardown stops the tunnel and the gateway and deletes the
 * ingress file.
 */
package com.fenteza.app

import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelRunnerTest {
    /**
     * TunnelRunner gets the app as soon as the fixture exists, ahead of every call the tests make.
     */
    private val phone = Phone().also { TunnelRunner.init(it.app) }
    private val ingress = File("target/ingress.json")
    private val id = "0f3c5a2e-8b1d-4c6e-9a7f-2d4e6b8c0a1f"

    @After
    fun stop() {
        TunnelRunner.stop()
        RemoteGateway.stop()
        ingress.delete()
    }

    /**
     * A process matches when its NUL-separated command line contains libcloudflared.so, tunnel and
     * --no-autoupdate in that order. Entries that cannot be read count as no match.
     */
    private fun cloudflaredRunning() = File("/proc").listFiles()!!.any {
        try { File(it, "cmdline").readText().contains("libcloudflared.so\u0000tunnel\u0000--no-autoupdate") } catch (e: Exception) { false }
    }

    /**
     * Returns the IllegalArgumentException message. If the input is accepted, fail throws an
     * AssertionError, which this catch does not swallow.
     */
    private fun rejected(input: String): String = try {
        TunnelRunner.resolveToken(phone.app, input)
        fail("accepted $input")
        ""
    } catch (e: IllegalArgumentException) {
        e.message!!
    }

    @Test
    fun quickTunnelWaitsForTheGatewayThenConnectsAndStops() {
        TunnelRunner.start(phone.app, TunnelRunner.Config(quick = true, token = null))
        // Before the gateway listens, the quick tunnel already has its URL but stays CONNECTING,
        // reporting that the origin cannot be reached.
        assertTrue(phone.until(10) { TunnelRunner.message?.contains("Unable to reach the origin") == true })
        assertEquals(TunnelRunner.State.CONNECTING, TunnelRunner.state)
        assertTrue(TunnelRunner.urls.single().matches(Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")))

        RemoteGateway.start(phone.app)
        // Once the gateway is up, the state turns CONNECTED and the message is cleared.
        assertTrue(phone.until(10) { TunnelRunner.state == TunnelRunner.State.CONNECTED })
        assertEquals(null, TunnelRunner.message)
        TunnelRunner.stop()
        // stop() is synchronous: the state is STOPPED and the process is gone as soon as it
        // returns.
        assertEquals(TunnelRunner.State.STOPPED, TunnelRunner.state)
        assertFalse(cloudflaredRunning())
    }

    @Test
    fun ownDomainReadsIngressAndRestartsOnANewToken() {
        val token = Base64.getEncoder().encodeToString("""{"a":"acc","t":"$id","s":"c2VjcmV0"}""".toByteArray())
        // localhost:3001 becomes the public URL, and the rule pointing at port 5000 is listed as a
        // bad service. The wildcard and catch-all rules add nothing to either list.
        ingress.writeText("""[{"hostname":"panel.example","service":"http://localhost:3001"},""" +
            """{"hostname":"nas.example","service":"http://127.0.0.1:5000"},{"hostname":"*.example","service":"http://x"},""" +
            """{"service":"http_status:404"}]""")
        TunnelRunner.start(phone.app, TunnelRunner.Config(quick = false, token = token))
        assertTrue(phone.until(10) { TunnelRunner.urls.isNotEmpty() })
        assertEquals(TunnelRunner.State.CONNECTED, TunnelRunner.state)
        assertEquals(listOf("https://panel.example"), TunnelRunner.urls)
        assertEquals(listOf("nas.example → http://127.0.0.1:5000"), TunnelRunner.badServices)

        // This gets past the format check, so it is rejected only when the tunnel runs. The JSON
        // lacks the a and s fields.
        val bad = "eyJ" + Base64.getEncoder().encodeToString("""{"t":"$id","x":"no account or secret"}""".toByteArray())
        TunnelRunner.start(phone.app, TunnelRunner.Config(quick = false, token = bad))
        assertTrue(phone.until(10) { TunnelRunner.state == TunnelRunner.State.ERROR })
        assertTrue(TunnelRunner.message!!.startsWith(phone.app.getString(R.string.err_token_rejected, "")))
        assertTrue(TunnelRunner.urls.isEmpty() && TunnelRunner.badServices.isEmpty())
        // Each run writes a "---- " header to the log, so two starts leave two headers.
        assertEquals(2, TunnelRunner.logFile(phone.app).readLines().count { it.startsWith("---- ") })
        // The supervisor tries again after its backoff.
        assertTrue(phone.until(10) { TunnelRunner.logFile(phone.app).readLines().count { it.startsWith("---- ") } == 3 })
    }

    @Test
    fun tokenOrTunnelIdAfterLoginResolvesToAToken() {
        assertEquals(phone.app.getString(R.string.err_token_format), rejected("no token here"))
        // Token-like text that does not parse is rejected as a format error, the same as plain
        // text.
        assertEquals(phone.app.getString(R.string.err_token_format), rejected("eyJ" + "A".repeat(40)))
        assertEquals(phone.app.getString(R.string.err_tunnel_id_needs_login), rejected("tunnel $id"))

        val url = TunnelRunner.startLogin(phone.app)
        assertTrue(url.startsWith("https://dash.cloudflare.com/argotunnel"))
        // After startLogin returns the authorization URL, the login completes on its own within
        // ten seconds.
        assertTrue(phone.until(10) { TunnelRunner.isLoggedIn(phone.app) })

        val token = TunnelRunner.resolveToken(phone.app, "ID: $id")
        // Once logged in, a bare tunnel id found in the text is turned into a full token for that
        // tunnel.
        assertEquals(id, TunnelRunner.tunnelIdOf(token))
        // A token inside a pasted install command resolves to the token itself.
        assertEquals(token, TunnelRunner.resolveToken(phone.app, "cloudflared service install $token"))

        TunnelRunner.logout(phone.app)
        assertFalse(TunnelRunner.isLoggedIn(phone.app))
        // Logging out deletes the certificate file as well as clearing the logged-in state.
        assertFalse(TunnelRunner.cert(phone.app).exists())
    }
}
