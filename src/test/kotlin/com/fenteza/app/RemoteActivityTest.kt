/*
 * Drives RemoteActivity through its own views against the real remote-access code, with Phone
 * supplying the app, the VPN switch and a looper pump. The tests click a view, answer any
 * AlertDialog by filling its EditText or pressing a button, then wait with phone.until for a
 * TextView to show an expected string resource. The screen is built when the test instance is
 * constructed, before any VPN is running, so tests that need the filter server call remoteOn or
 * phone.startVpn themselves. stop() then clears sessions, login, the ingress file and the VPN, so
 * no test inherits another's state.
 */
package com.fenteza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * JUnit builds a new instance for each test method, so phone and screen are created fresh every
 * time.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteActivityTest {
    private val phone = Phone()
    /**
     * Created and resumed during construction, so its first status reflects remote access off and
     * no VPN.
     */
    private val screen: RemoteActivity = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()

    /**
     * Runs after every test, even after a failed assertion, so leftover sessions, a Cloudflare
     * login, a written ingress list or a running VPN never carry into the next test.
     */
    @After
    fun stop() {
        RemoteGateway.revokeAll(phone.app)
        TunnelRunner.logout(phone.app)
        // Removes the ingress list that tokenIsCheckedSavedAndRemoved writes for the named tunnel.
        File("target/ingress.json").delete()
        phone.stopVpn()
    }

    private fun view(id: Int) = screen.findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Polls for up to 20 seconds, comparing with the resource text on each pass. It returns false
     * on timeout, so the assertTrue around it fails instead of hanging.
     */
    private fun showing(id: Int, stringId: Int) = phone.until(20) { text(id) == screen.getString(stringId) }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Null when the latest dialog has no message, as with a title-only dialog.
     */
    private fun message() = shadowOf(dialog()).message?.toString()

    /** A dialog's button; its click goes through the main looper. */
    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        // idle() runs only tasks that are already due. Results that take real time still need
        // phone.until.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(input: String) {
        (shadowOf(dialog()).view as EditText).setText(input)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * The VPN is started from a separate MainActivity first, then the switch is flipped on this
     * screen, so the filter server is up when remote access applies.
     */
    private fun remoteOn() {
        assertTrue(phone.startVpn(phone.launch()))
        view(R.id.remote_toggle).performClick()
    }

    @Test
    fun switchAndModesDriveRemoteAccessAndTheStatusFollowsTheTunnel() {
        assertEquals(screen.getString(R.string.remote_status_off), text(R.id.remote_status))
        // The switch alone enables the setting, but with no VPN the status settles on the
        // filter-off text rather than a tunnel state.
        view(R.id.remote_toggle).performClick()
        assertTrue(RemoteSettings.isEnabled(phone.app))
        assertTrue(showing(R.id.remote_status, R.string.remote_status_filter_off))

        assertTrue(phone.startVpn(phone.launch()))
        assertTrue(showing(R.id.remote_status, R.string.tunnel_connected))
        val url = text(R.id.remote_url)
        // The quick tunnel's address is a random trycloudflare.com subdomain, so only its shape is
        // checked.
        assertTrue(url.matches(Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")))
        view(R.id.url_copy).performClick()
        assertEquals(url, phone.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(screen.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
        view(R.id.url_share).performClick()
        // Share starts a chooser; the real share intent is wrapped in EXTRA_INTENT and carries the
        // URL as EXTRA_TEXT.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT))

        view(R.id.mode_named).performClick()
        assertTrue(showing(R.id.remote_status, R.string.remote_status_no_token))
        assertEquals(View.VISIBLE, view(R.id.named_box).visibility)
        // With no token saved, the named box still shows the default local service URL.
        assertEquals("http://127.0.0.1:3001", text(R.id.service_url))
        // Switching to named mode without a token must tear remote access down, to the point where
        // the local address no longer answers.
        assertTrue(phone.until(10) { !RemoteAccess.isActive() && !Browser("local").reachable() })

        view(R.id.mode_quick).performClick()
        assertTrue(showing(R.id.remote_status, R.string.tunnel_connected))
        view(R.id.remote_toggle).performClick()
        assertTrue(showing(R.id.remote_status, R.string.remote_status_off))
        assertTrue(phone.until(10) { !RemoteAccess.isActive() })
    }

    @Test
    fun tokenIsCheckedSavedAndRemoved() {
        remoteOn()
        view(R.id.mode_named).performClick()
        assertTrue(showing(R.id.token_status, R.string.token_none))
        view(R.id.token_set).performClick()
        type("not a token")
        assertTrue(phone.until(10) { message() == screen.getString(R.string.err_token_format) })

        // Two ingress rules: the first points at the default service port, the second at another
        // local port. The test expects the second to show up in remote_warning.
        File("target/ingress.json").writeText("""[{"hostname":"panel.example","service":"http://127.0.0.1:3001"},{"hostname":"nas.example","service":"http://127.0.0.1:5000"}]""")
        view(R.id.token_set).performClick()
        // A token is base64 of a JSON object with a, t and s fields, t being a UUID-shaped tunnel
        // id.
        type(Base64.getEncoder().encodeToString("""{"a":"acc","t":"0f3c5a2e-8b1d-4c6e-9a7f-2d4e6b8c0a1f","s":"c2VjcmV0"}""".toByteArray()))
        assertTrue(showing(R.id.token_status, R.string.token_present))
        assertTrue(showing(R.id.remote_status, R.string.tunnel_connected))
        // The public URL comes from the first ingress hostname, not from a trycloudflare address.
        assertEquals("https://panel.example", text(R.id.remote_url))
        assertEquals(View.VISIBLE, view(R.id.remote_warning).visibility)
        assertTrue(text(R.id.remote_warning).contains("nas.example → http://127.0.0.1:5000"))

        // Clearing asks for confirmation first. Only the positive button removes the token, and
        // the status then falls back to no-token.
        view(R.id.token_clear).performClick()
        assertEquals(screen.getString(R.string.tunnel_remove_body), message())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(null, RemoteSettings.token(phone.app))
        assertTrue(showing(R.id.remote_status, R.string.remote_status_no_token))
    }

    @Test
    fun accountLogsInThroughTheBrowserAndLogsOut() {
        view(R.id.mode_named).performClick()
        assertEquals(screen.getString(R.string.cloudflare_logged_out), text(R.id.account_status))
        view(R.id.account_action).performClick()
        // The authorize dialog can take a while to appear, hence the 20-second wait on its title.
        assertTrue(phone.until(20) { shadowOf(dialog()).title == screen.getString(R.string.cloudflare_authorize) })
        press(AlertDialog.BUTTON_POSITIVE)
        // Confirming opens the browser on the Cloudflare tunnel authorization page.
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.startsWith("https://dash.cloudflare.com/argotunnel"))
        assertTrue(showing(R.id.account_hint, R.string.cloudflare_waiting))
        assertTrue(showing(R.id.account_status, R.string.cloudflare_logged_in))
        // The waiting hint is hidden again once the account reports logged in.
        assertEquals(View.GONE, view(R.id.account_hint).visibility)

        view(R.id.account_action).performClick()
        assertTrue(showing(R.id.account_status, R.string.cloudflare_logged_out))
    }

    @Test
    fun typedOrScannedCodesAreApprovedOrDeniedAndSessionsRevoked() {
        view(R.id.manual).performClick()
        // A code typed before the VPN and gateway run only produces the not-running toast; no
        // lookup is made.
        type("ABCD-EFGH")
        assertEquals(screen.getString(R.string.pair_not_running), ShadowToast.getTextOfLatestToast())

        remoteOn()
        assertTrue(phone.until(10) { RemoteGateway.isRunning() })
        val browser = Browser("198.51.100.4")
        val pairing = browser.pair()
        view(R.id.manual).performClick()
        type(pairing.getString("code"))
        assertEquals(screen.getString(R.string.pair_confirm_title), shadowOf(dialog()).title)
        // The confirmation names the device, the client address and its country as the gateway
        // recorded them at pairing.
        assertEquals(screen.getString(R.string.pair_confirm_text, "Chrome en Linux", "198.51.100.4", "ES"), message())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(screen.getString(R.string.pair_done), ShadowToast.getTextOfLatestToast())
        assertEquals("approved", browser.poll(pairing))

        val sessions = view(R.id.sessions) as ViewGroup
        // A real session row is a ViewGroup. When the list is empty, its single child is a
        // TextView placeholder, so both conditions are checked.
        assertTrue(phone.until(5) { sessions.childCount == 1 && sessions.getChildAt(0) is ViewGroup })
        val row = sessions.getChildAt(0) as ViewGroup
        assertTrue((row.getChildAt(0) as TextView).text.startsWith("Chrome en Linux\n198.51.100.4 ES · "))
        // The row's second child revokes the session. The browser then gets a 302 again, since its
        // cookie no longer opens the panel.
        row.getChildAt(1).performClick()
        assertEquals(screen.getString(R.string.sessions_empty), (sessions.getChildAt(0) as TextView).text.toString())
        assertEquals(302, browser.http("GET", "/").status)

        val scanned = browser.pair()
        view(R.id.scan).performClick()
        val scan = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        // The scanner result carries the same aghome-login: prefix and pairing id that the login
        // page's QR encodes.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "aghome-login:" + scanned.getString("id")))
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("denied", browser.poll(scanned))
        view(R.id.scan).performClick()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(screen.getString(R.string.pair_scan_failed), ShadowToast.getTextOfLatestToast())
        view(R.id.manual).performClick()
        // A pairing that was denied is no longer pending, so typing its code reports not found.
        type(scanned.getString("code"))
        assertEquals(screen.getString(R.string.pair_not_found), ShadowToast.getTextOfLatestToast())

        val again = browser.pair()
        // Approving through RemoteGateway and polling gives the browser a session, so the screen
        // shows revoke_all.
        RemoteGateway.approve(again.getString("id"))
        browser.poll(again)
        assertTrue(phone.until(5) { view(R.id.revoke_all).visibility == View.VISIBLE })
        view(R.id.revoke_all).performClick()
        assertEquals(screen.getString(R.string.revoke_all_confirm), message())
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(RemoteGateway.listSessions(phone.app).isEmpty())
    }
}
