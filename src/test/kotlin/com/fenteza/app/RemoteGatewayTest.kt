/*
 * Runs RemoteGateway over HTTP through Browser, a client that pairs, polls and sends raw requests
 * from a given source address. @Before starts the VPN and applies remote access synchronously, so
 * the gateway is listening before every test. @After revokes all sessions and stops the VPN. The
 * tests cover the pairing flow and the cookie that gates the panel, Origin checks, per-address
 * pairing limits, oversized bodies, a stop/start race in the service, and sessions persisted
 * across a cleared memory map.
 */
package com.fenteza.app

import android.content.Intent
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteGatewayTest {
    private val phone = Phone()

    @Before
    fun remoteAccessOn() {
        assertTrue(phone.startVpn(phone.launch()))
        RemoteSettings.setEnabled(phone.app, true)
        // applyBlocking returns once the apply work is done, so isRunning can be asserted without
        // polling.
        RemoteAccess.applyBlocking(phone.app)
        assertTrue(RemoteGateway.isRunning())
    }

    @After
    fun stop() {
        RemoteGateway.revokeAll(phone.app)
        phone.stopVpn()
    }

    /** Reads the login page's QR the way a phone's scanner would. */
    private fun decodeQr(dataUrl: String): String {
        // The data URL holds an SVG in which each dark module is drawn as a 1×1 path square, "M
        // x,y h1v1h-1z".
        val svg = String(Base64.getDecoder().decode(dataUrl.substringAfter("base64,")))
        // Each module becomes a 4×4 pixel block. A viewBox of 0 0 29 gives a bitmap 116 pixels
        // wide.
        val size = Regex("viewBox='0 0 (\\d+)").find(svg)!!.groupValues[1].toInt() * 4
        // -1 is opaque white, so every module not drawn stays light.
        val pixels = IntArray(size * size) { -1 }
        Regex("M(\\d+),(\\d+)h1v1h-1z").findAll(svg).forEach { m ->
            val (x, y) = m.destructured
            // i / 4 picks the block row and i % 4 the column. Module (2,3) in a 116-pixel bitmap
            // fills rows 12–15 and columns 8–11.
            for (i in 0 until 16) pixels[(y.toInt() * 4 + i / 4) * size + x.toInt() * 4 + i % 4] = 0xFF000000.toInt()
        }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(size, size, pixels)))).text
    }

    @Test
    fun approvedPairingGetsASessionThatReachesThePanel() {
        val browser = Browser("203.0.113.5")
        val login = browser.http("GET", "/__aghome/login")
        assertEquals("HTTP/1.1 200 OK", login.head.lines()[0])
        assertTrue(login.body.contains(phone.app.getString(R.string.title)))
        assertEquals("/__aghome/login", browser.http("GET", "/").header("Location"))
        // Without a session, API calls that ask for JSON get 401 instead of the redirect that page
        // requests receive.
        assertEquals(401, browser.http("GET", "/control/filtering/status", "", "Accept: application/json").status)

        val pairing = browser.pair()
        assertEquals(90, pairing.getInt("ttl"))
        // The code is the pairing id split into groups of four joined by dashes.
        assertEquals(pairing.getString("id").chunked(4).joinToString("-"), pairing.getString("code"))
        assertEquals("aghome-login:" + pairing.getString("id"), decodeQr(pairing.getString("qr")))
        assertEquals("pending", browser.poll(pairing))

        // The lowercased code still finds the pending pairing.
        val pending = RemoteGateway.pendingPairing(pairing.getString("code").lowercase())!!
        assertEquals("203.0.113.5", pending.ip)
        RemoteGateway.approve(pending.code)
        assertEquals("approved", browser.poll(pairing))
        // Approval removes the pairing from the pending list.
        assertNull(RemoteGateway.pendingPairing(pending.code))

        val panel = browser.http("GET", "/")
        assertEquals(200, panel.status)
        // The panel's HTML gets the gateway's stylesheet link injected just before </head>.
        assertTrue(panel.body.contains("<link rel=\"stylesheet\" href=\"/__aghome/panel.css\"></head>"))
        val api = browser.http("GET", "/control/filtering/status")
        assertTrue(api.json().has("filters"))
        // State-changing requests from a foreign Origin are refused with 403, while the gateway's
        // own origin passes.
        assertEquals(403, browser.http("POST", "/control/filtering/refresh", "{}", "Origin: https://evil.example").status)
        assertEquals(200, browser.http("POST", "/control/filtering/refresh", "{}", "Origin: https://127.0.0.1:3001").status)

        assertEquals("text/css; charset=utf-8", browser.http("GET", "/__aghome/panel.css").header("Content-Type"))
        val font = browser.http("GET", "/__aghome_font/geist-mono-500.ttf")
        assertEquals("font/ttf", font.header("Content-Type"))
        // Only known font files are served; any other name under the font path gives 404.
        assertEquals(404, browser.http("GET", "/__aghome_font/none.ttf").status)

        val logout = browser.http("GET", "/control/logout")
        // Logout expires the cookie with Max-Age=0, and the next page request is redirected to
        // login again.
        assertTrue(logout.header("Set-Cookie")!!.contains("Max-Age=0"))
        assertEquals("/__aghome/login", browser.http("GET", "/").header("Location"))
    }

    @Test
    fun deniedOrForeignPollsGetNoSession() {
        val browser = Browser("203.0.113.6")
        val pairing = browser.pair()
        val other = Browser("203.0.113.6")
        // Same pairing id, but the poll value is replaced with "guess". Without the right value
        // the poll only sees expired.
        assertEquals("expired", other.poll(org.json.JSONObject(pairing.toString()).put("poll", "guess")))
        assertEquals(403, browser.http("POST", "/__aghome/pair", "{}", "Origin: https://evil.example").status)
        RemoteGateway.deny(pairing.getString("id"))
        assertEquals("denied", browser.poll(pairing))
        // A denied pairing sets no cookie, and the outcome is reported once: polling again gives
        // expired.
        assertNull(browser.cookie)
        assertEquals("expired", browser.poll(pairing))
    }

    @Test
    fun pairingsFromOneAddressAreLimitedPerMinute() {
        val browser = Browser("203.0.113.7")
        // Six pairings per minute are accepted from one address. The seventh gets 429, while
        // another address is unaffected.
        repeat(6) { assertTrue(browser.pair().has("id")) }
        assertEquals(429, browser.http("POST", "/__aghome/pair", "{}").status)
        assertTrue(Browser("203.0.113.8").pair().has("id"))
        // The chunk size 7fffffff (2147483647 bytes) is refused with 413, even though this address
        // is already rate-limited.
        assertEquals(413, browser.http("POST", "/__aghome/pair", "1\r\nx\r\n7fffffff\r\n", "Transfer-Encoding: chunked").status)
    }

    @Test
    fun aStopAndAnImmediateStartLeaveTheFilterServerAndTheGatewayRunning() {
        // The tunnel takes two seconds to stop.
        val slowTunnel = Thread { synchronized(TunnelRunner) { Thread.sleep(2000) } }.apply { start() }
        // Thread.sleep inside the lock shows as TIMED_WAITING, so the lock is certainly held
        // before the intents are sent.
        phone.until(1) { slowTunnel.state == Thread.State.TIMED_WAITING }
        for (action in listOf(DnsVpnService.ACTION_STOP, DnsVpnService.ACTION_START)) {
            phone.app.startService(Intent(phone.app, DnsVpnService::class.java).setAction(action))
        }
        // STOP and START reach the service back to back, before the stop can finish.
        phone.deliver()
        // Waits for the app's agh-stop and remote-apply threads to end. After that, the late stop
        // must not have undone the start.
        assertTrue(phone.until(20) { Thread.getAllStackTraces().keys.none { it.name == "agh-stop" || it.name == "remote-apply" } })
        assertEquals(DnsVpnService.State.RUNNING, DnsVpnService.state)
        assertTrue(phone.until(10) { AdGuardRunner.isReady() })
        assertTrue(RemoteGateway.isRunning())
    }

    @Test
    fun sessionsOutliveARestartUntilRevoked() {
        val browser = Browser("203.0.113.9")
        val pairing = browser.pair()
        RemoteGateway.approve(pairing.getString("id"))
        assertEquals("approved", browser.poll(pairing))

        // A new process has no sessions in memory: they are read back from the preferences.
        (RemoteGateway::class.java.getDeclaredField("sessions").apply { isAccessible = true }.get(RemoteGateway) as MutableMap<*, *>).clear()
        val session = RemoteGateway.listSessions(phone.app).single()
        assertEquals(200, browser.http("GET", "/").status)
        assertEquals("Chrome en Linux", session.device)
        assertEquals("ES", session.country)
        // Sessions are listed under a 64-character lowercase hex hash, which is the key revoke
        // takes.
        assertNotNull(session.hash.takeIf { it.matches(Regex("[0-9a-f]{64}")) })

        RemoteGateway.revoke(phone.app, session.hash)
        assertEquals("/__aghome/login", browser.http("GET", "/").header("Location"))
        assertTrue(RemoteGateway.listSessions(phone.app).isEmpty())
    }
}
