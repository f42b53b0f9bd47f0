/*
 * Robolectric tests of the DNS filtering path. Each test writes an AdGuardHome.yaml that points at
 * a local UDP upstream and at a list file in the app's folder, then starts the VPN through Phone.
 * Most tests wait in ensureFiltersLoaded until the list is loaded before sending hand-built DNS
 * queries, either to the tunnel's app socket or straight to port 15353. The After step stops the
 * VPN and closes the upstream, which also ends the upstream's thread.
 */
package com.fenteza.app

import com.fenteza.app.stubs.TunDevice
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterServiceTest {
    private val phone = Phone()
    private val loopback = InetAddress.getLoopbackAddress()

    /** A plain DNS upstream on this machine: every name is 127.0.0.9. */
    private val upstream = DatagramSocket(0, loopback).also { sock ->
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                try { sock.receive(p) } catch (e: Exception) { break }
                val q = buf.copyOf(p.length)
                val a = q.copyOf(2) + byteArrayOf(0x81.toByte(), 0x80.toByte(), 0, 1, 0, 1, 0, 0, 0, 0) +
                    q.copyOfRange(12, q.size) + byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 10, 0, 4, 127, 0, 0, 9)
                sock.send(DatagramPacket(a, a.size, p.socketAddress))
            }
        }
    }

    @After
    fun stop() {
        phone.stopVpn()
        upstream.close()
    }

    /**
     * Written before launch, so AdGuardRunner.start finds an existing config and keeps it instead
     * of writing its default one.
     */
    private fun config(listUrl: String) = File(AdGuardRunner.workDir(phone.app).apply { mkdirs() }, "AdGuardHome.yaml").apply {
        writeText(
            """
            http:
              address: 127.0.0.1:3000
            dns:
              bind_hosts:
                - 127.0.0.1
              port: 15353
              upstream_dns:
                - 127.0.0.1:${upstream.localPort}
            filters:
              - enabled: true
                url: $listUrl
                name: local
                id: 1
            """.trimIndent()
        )
    }

    /**
     * A blocking rule for ads.example and its subdomains, and a hosts-style entry for nas.home.
     * The path is used as the list URL.
     */
    private fun localList() = File(phone.app.filesDir, "list.txt").apply { writeText("||ads.example^\n10.1.2.3 nas.home\n") }.path

    /** Asks a DNS server on loopback for name's A record; the whole response. */
    private fun ask(port: Int, name: String): ByteArray = DatagramSocket().use { s ->
        s.soTimeout = 10_000
        // Each label is sent as its length followed by its bytes. For example, nas.home becomes 3
        // n a s 4 h o m e, and a zero byte ends the name.
        val q = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            name.split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + byteArrayOf(0, 0, 1, 0, 1)
        s.send(DatagramPacket(q, q.size, loopback, port))
        val p = DatagramPacket(ByteArray(512), 512)
        s.receive(p)
        p.data.copyOf(p.length)
    }

    /**
     * Reads the last four bytes as an IPv4 address, so it relies on the answer being at the end of
     * the response. The 0xFF mask stops bytes above 127 from turning negative, so 127,0,0,9 reads
     * as 127.0.0.9.
     */
    private fun address(r: ByteArray) = r.copyOfRange(r.size - 4, r.size).joinToString(".") { (it.toInt() and 0xFF).toString() }

    @Test
    fun appsQueriesThroughTheTunnelAreFilteredOrRelayed() {
        config(localList())
        assertTrue(phone.startVpn(phone.launch()))
        assertEquals("10.111.222.1", TunDevice.address)
        assertEquals("10.111.222.2/32", TunDevice.routes.last())
        // keepGoing is always true, so this returns only once no enabled list is left without
        // rules.
        AdGuardRunner.ensureFiltersLoaded(phone.app) { true }

        val port = TunDevice.apps.localPort
        // The subdomain is caught by the ||ads.example^ rule; the response must carry the query's
        // first two bytes back and the address 0.0.0.0.
        val blocked = ask(port, "tracker.ads.example")
        assertEquals(0x1234, ((blocked[0].toInt() and 0xFF) shl 8) or (blocked[1].toInt() and 0xFF))
        assertEquals("0.0.0.0", address(blocked))
        assertEquals("10.1.2.3", address(ask(port, "nas.home")))
        assertEquals("127.0.0.9", address(ask(port, "example.org")))

        // With the upstream closed, the relayed query for example.net must come back with 2 in the
        // low four bits of its fourth byte.
        upstream.close()
        assertEquals(2, ask(port, "example.net")[3].toInt() and 0x0F)
    }

    @Test
    fun filterServerRunsWithTheAppUserAndGetsItsListsLoaded() {
        val conf = config(localList())
        assertTrue(phone.startVpn(phone.launch()))
        // start must have written the app user into the config with a hashed password whose text
        // begins with $2a$.
        assertTrue(conf.readText().contains("users:\n  - name: ${PanelAuth.USER}\n    password: '$2a$"))
        assertNotNull(PanelAuth.login(phone.app))

        AdGuardRunner.ensureFiltersLoaded(phone.app) { true }
        // Queries AdGuard Home's own port, not the tunnel, to check the list directly.
        assertEquals("0.0.0.0", address(ask(15353, "ads.example")))

        phone.stopVpn()
        // After stopVpn the panel no longer answers, and the DNS port stays silent until ask's
        // 10-second timeout.
        assertFalse(AdGuardRunner.isReady())
        try {
            ask(15353, "ads.example")
            throw AssertionError("the server still answers")
        } catch (e: SocketTimeoutException) {
        }
    }

    @Test
    fun aListThatCannotBeReadIsRefreshedAgainWhileTheCheckGoesOn() {
        config(File(phone.app.filesDir, "missing.txt").path)
        assertTrue(phone.startVpn(phone.launch()))
        var checks = 0
        AdGuardRunner.ensureFiltersLoaded(phone.app) { ++checks < 3 }
        // keepGoing returns true, true, then false, so checks reaches 3 only if the list never
        // loads and the loop never returns early.
        assertEquals(3, checks)
        // The failed refresh of the unreadable list leaves its path in AdGuard Home's log.
        assertTrue(AdGuardRunner.logFile(phone.app).readText().contains("missing.txt"))
    }

    @Test
    fun ensureInConfigReplacesAnOldUsersBlockAndKeepsTheRest() {
        val conf = File(phone.app.filesDir, "c.yaml")
        conf.writeText("http:\n  address: 127.0.0.1:3000\nusers:\n  - name: old\n    password: x\ndns:\n  port: 15353\n")
        PanelAuth.ensureInConfig(phone.app, conf)
        val lines = conf.readLines()
        assertEquals(listOf("http:", "  address: 127.0.0.1:3000", "users:", "  - name: aghome"), lines.take(4))
        assertEquals(listOf("dns:", "  port: 15353"), lines.drop(5))

        // A second call on an already current file must not rewrite it, so the time set here
        // survives.
        conf.setLastModified(1_000)
        PanelAuth.ensureInConfig(phone.app, conf)
        assertEquals(1_000, conf.lastModified())
    }
}
