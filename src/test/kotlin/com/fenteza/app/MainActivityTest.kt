/*
 * Robolectric tests of MainActivity through Phone. They cover the notification permission and VPN
 * consent before the service starts, and the panel WebView with its session cookie, font
 * interception, link handling and re-login. They also cover the log and about dialogs, the
 * notification text following remote access and its stop action, and the error and retry state
 * after AdGuard Home exits. The After step stops the VPN so each test starts from a stopped
 * service.
 */
package com.fenteza.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()

    @After
    fun stop() = phone.stopVpn()

    /**
     * Reads a TextView's current text as a String for comparisons.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * A minimal request object, so the WebViewClient callbacks can be called directly with a
     * chosen URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun switchAsksNotificationPermissionAndVpnConsentThenStartsService() {
        val activity = phone.launch()
        assertEquals(activity.getString(R.string.status_stopped), text(activity, R.id.status))
        activity.findViewById<View>(R.id.toggle).performClick()
        val shadow = shadowOf(activity)
        // The switch first asks for the notification permission, and no service may start before
        // the later steps.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission.requestedPermissions[0])
        assertNull(shadowOf(phone.app).peekNextStartedService())

        phone.allow(activity)
        // Once Phone.allow has run, the start action is queued for DnsVpnService.
        assertEquals(DnsVpnService.ACTION_START, shadowOf(phone.app).peekNextStartedService().action)
    }

    @Test
    fun cancelledConsentStartsNothingAndKeepsTheStartButton() {
        val activity = phone.launch()
        activity.findViewById<View>(R.id.activate).performClick()
        shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Feeds the permission result by hand with request code 2 and a granted result, which
        // leads to the consent request.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        val consent = shadowOf(activity).nextStartedActivityForResult
        // A cancelled consent must start no service and leave the activate button visible.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(phone.app).peekNextStartedService())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.activate).visibility)
    }

    @Test
    fun panelLoadsWithTheSessionCookieAndLogsInAgainFromTheLoginPage() {
        val activity = phone.launch()
        assertTrue(phone.startVpn(activity))
        val web = activity.findViewById<WebView>(R.id.webview)
        assertTrue(phone.until(20) { web.visibility == View.VISIBLE })
        assertEquals(MainActivity.PANEL_URL, shadowOf(web).lastLoadedUrl)
        // The panel is loaded with the session cookie already set for its URL.
        assertTrue(CookieManager.getInstance().getCookie(MainActivity.PANEL_URL).contains("agh_session="))
        assertEquals(activity.getString(R.string.status_running), text(activity, R.id.status))

        val client = shadowOf(web).webViewClient
        val font = client.shouldInterceptRequest(web, request("http://127.0.0.1:3000/__aghome_font/geist-400.ttf"))
        assertEquals("font/ttf", font.mimeType)
        assertTrue(font.data.read() >= 0)
        // Only known font files are served; any other name returns null and goes to the network.
        assertNull(client.shouldInterceptRequest(web, request("http://127.0.0.1:3000/__aghome_font/other.ttf")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:3000/#filters")))
        // Panel URLs stay in the WebView, and an outside URL is handed to another app with
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        shadowOf(web).pushEntryToHistory("http://127.0.0.1:3000/#settings")
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:3000/#filters")
        @Suppress("DEPRECATION") activity.onBackPressed()
        // With history present, back goes back once in the WebView instead of closing the
        // activity.
        assertEquals(1, shadowOf(web).goBackInvocations)

        // The login page within 10 s of a login is left alone; after that it means a new login.
        client.onPageStarted(web, "http://127.0.0.1:3000/login.html", null)
        // A condition that never holds, used here only to let a second pass.
        phone.until(1) { false }
        assertEquals(View.VISIBLE, web.visibility)
        // Waits past the 10-second window, so the next login page counts as a new login and the
        // panel reloads.
        Thread.sleep(10_000)
        client.onPageStarted(web, "http://127.0.0.1:3000/login.html", null)
        assertTrue(phone.until(2) { web.visibility == View.GONE })
        assertTrue(phone.until(20) { web.visibility == View.VISIBLE })
    }

    @Test
    fun menuShowsTheLogsAndAboutShowsTheVersions() {
        val activity = phone.launch()
        activity.findViewById<View>(R.id.log).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 2 opens the app log, item 3 the tunnel log and item 1 the remote access
        // screen.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        val log = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.log_title), shadowOf(log).title)
        assertEquals(activity.getString(R.string.log_empty), ((shadowOf(log).view as ScrollView).getChildAt(0) as TextView).text.toString())

        // The tunnel log file is written directly, so the dialog must show its line.
        File(TunnelRunner.logFile(activity).apply { parentFile!!.mkdirs() }.path).writeText("INF tunnel line\n")
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(3))
        val tunnelLog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(((shadowOf(tunnelLog).view as ScrollView).getChildAt(0) as TextView).text.contains("INF tunnel line"))

        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        assertEquals(RemoteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<View>(R.id.about).performClick()
        val about = ((shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ScrollView).getChildAt(0) as TextView).text
        assertTrue(about.contains("1.0") && about.contains("v0.107.79") && about.contains(TunnelRunner.CLOUDFLARED_VERSION))
    }

    @Test
    fun notificationFollowsRemoteAccessAndItsStopActionStopsTheVpn() {
        val activity = phone.launch()
        assertTrue(phone.startVpn(activity))
        val nm = phone.app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals(activity.getString(R.string.notification_text), shadowOf(shown).contentText)

        RemoteSettings.setEnabled(phone.app, true)
        RemoteAccess.applyBlocking(phone.app)
        // Turning remote access on changes the single notification's text.
        assertEquals(activity.getString(R.string.notification_text_remote), shadowOf(shadowOf(nm).allNotifications.single()).contentText)

        // The notification's first action must stop both the VPN and remote access, and the status
        // must return to stopped.
        shown.actions[0].actionIntent.send()
        assertTrue(phone.until(10) { DnsVpnService.state == DnsVpnService.State.STOPPED })
        assertTrue(phone.until(10) { !RemoteAccess.isActive() })
        assertEquals(activity.getString(R.string.status_stopped), text(activity, R.id.status))
    }

    @Test
    fun serverExitShowsTheErrorWithItsCodeAndOffersRetry() {
        val activity = phone.launch()
        assertTrue(phone.startVpn(activity))
        // killStale ends the binary from outside, so its exit is not caused by stop and comes
        // through onExit with its code; the test expects 137.
        AdGuardRunner.killStale("libAdGuardHome.so")
        assertTrue(phone.until(10) { DnsVpnService.state == DnsVpnService.State.ERROR })
        val error = activity.getString(R.string.error_agh_exited, 137)
        assertEquals(error, DnsVpnService.lastError)
        assertTrue(phone.until(2) { text(activity, R.id.idle_status) == activity.getString(R.string.status_error, error) })
        assertEquals(activity.getString(R.string.status_stopped), text(activity, R.id.status))
        assertEquals(activity.getString(R.string.action_retry), activity.findViewById<Button>(R.id.activate).text)
        assertTrue(AdGuardRunner.logFile(activity).readText().contains("stand-in"))
    }
}
