/*
 * Remote access screen: it shows and edits the RemoteSettings switch, the tunnel mode and the
 * token, plus the Cloudflare login, device pairing and the open sessions. Each click handler
 * writes a setting or calls RemoteGateway or TunnelRunner. applyAndRefresh then passes the
 * settings to RemoteAccess.apply and repaints. refresh reads every piece of state again each time
 * it runs, and a one-second tick runs it while the activity is between onResume and onPause. Slow
 * work such as login and token resolution goes through job: a background thread behind a dialog
 * the user cannot cancel, with the result handed back on the UI thread. A pairing code comes from
 * a ZXing scan or from typing, and is approved or denied only after a confirmation dialog.
 */
package com.fenteza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.thread

/**
 * Acceso remoto: interruptor, modo del túnel, token, cuenta, emparejamiento y sesiones.
 */
class RemoteActivity : Activity() {

    /**
     * Every view is assigned in onCreate before any listener or the tick can run, so refresh never
     * reads one that is still unset.
     */
    private lateinit var toggle: Switch
    private lateinit var remoteDot: View
    private lateinit var remoteStatus: TextView
    private lateinit var remoteUrl: TextView
    private lateinit var urlActions: View
    private lateinit var remoteWarning: TextView
    private lateinit var modeQuick: RadioButton
    private lateinit var modeNamed: RadioButton
    private lateinit var modeHint: TextView
    private lateinit var namedBox: View
    private lateinit var tokenStatus: TextView
    private lateinit var tokenSet: Button
    private lateinit var tokenClear: View
    private lateinit var accountDot: View
    private lateinit var accountStatus: TextView
    private lateinit var accountHint: TextView
    private lateinit var accountAction: Button
    private lateinit var sessionsBox: LinearLayout
    private lateinit var revokeAll: View

    /**
     * Bound to the main looper so tick, and the refresh it calls, always run on the UI thread
     * where views may be touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Sesiones pintadas; la lista se rehace solo cuando cambian.
    private var shownSessions: List<RemoteGateway.Session>? = null

    /** Como en MainActivity: cada segundo mientras la pantalla se ve. */
    private val tick = object : Runnable {
        // Each run posts itself again one second later, so the loop continues until onPause
        // removes it.
        override fun run() {
            refresh()
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote)
        // Called before the listeners and the first refresh, which read TunnelRunner state.
        TunnelRunner.init(this)

        toggle = findViewById(R.id.remote_toggle)
        remoteDot = findViewById(R.id.remote_dot)
        remoteStatus = findViewById(R.id.remote_status)
        remoteUrl = findViewById(R.id.remote_url)
        urlActions = findViewById(R.id.url_actions)
        remoteWarning = findViewById(R.id.remote_warning)
        modeQuick = findViewById(R.id.mode_quick)
        modeNamed = findViewById(R.id.mode_named)
        modeHint = findViewById(R.id.mode_hint)
        namedBox = findViewById(R.id.named_box)
        tokenStatus = findViewById(R.id.token_status)
        tokenSet = findViewById(R.id.token_set)
        tokenClear = findViewById(R.id.token_clear)
        accountDot = findViewById(R.id.account_dot)
        accountStatus = findViewById(R.id.account_status)
        accountHint = findViewById(R.id.account_hint)
        accountAction = findViewById(R.id.account_action)
        sessionsBox = findViewById(R.id.sessions)
        revokeAll = findViewById(R.id.revoke_all)

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.tunnel_log).setOnClickListener {
            showLog(this, getString(R.string.tunnel_log_title), TunnelRunner.logFile(this))
        }
        // Shows the local address the gateway listens on, built from RemoteGateway.PORT.
        findViewById<TextView>(R.id.service_url).text = "http://127.0.0.1:${RemoteGateway.PORT}"

        toggle.setOnClickListener {
            // When the click listener runs, the switch has already flipped, so isChecked is the
            // new wanted state; refresh then sets the switch back from the stored setting.
            RemoteSettings.setEnabled(this, toggle.isChecked)
            applyAndRefresh()
        }
        // Both radio buttons store the mode first and only then apply it, so RemoteAccess.apply
        // sees the new value.
        modeQuick.setOnClickListener { RemoteSettings.setQuick(this, true); applyAndRefresh() }
        modeNamed.setOnClickListener { RemoteSettings.setQuick(this, false); applyAndRefresh() }
        findViewById<View>(R.id.url_copy).setOnClickListener {
            // Only the first tunnel URL is copied, even though refresh lists them all; with no URL
            // the click does nothing.
            val url = TunnelRunner.urls.firstOrNull() ?: return@setOnClickListener
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText(url, url))
            toast(getString(R.string.copied))
        }
        findViewById<View>(R.id.url_share).setOnClickListener {
            val url = TunnelRunner.urls.firstOrNull() ?: return@setOnClickListener
            // A plain-text share of the same first URL; the chooser gets no title.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
            startActivity(Intent.createChooser(send, null))
        }
        tokenSet.setOnClickListener { askToken() }
        // Removing the token needs a confirmation, then the empty token is applied at once.
        tokenClear.setOnClickListener {
            confirm(getString(R.string.tunnel_remove_body)) {
                RemoteSettings.setToken(this, null)
                applyAndRefresh()
            }
        }
        accountAction.setOnClickListener {
            // Logout is done in place. Login runs through job because startLogin works off the
            // main thread, and the URL it returns is offered in a dialog.
            if (TunnelRunner.isLoggedIn(this)) {
                TunnelRunner.logout(this)
                refresh()
            } else {
                job(R.string.job_cloudflare_login, { TunnelRunner.startLogin(this) }) { url ->
                    AlertDialog.Builder(this)
                        .setTitle(R.string.cloudflare_authorize)
                        .setMessage(R.string.cloudflare_authorize_hint)
                        .setPositiveButton(R.string.cloudflare_authorize) { _, _ ->
                            try {
                                // If no app can open the authorization URL, the exception is
                                // caught and the dialog just closes.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            } catch (e: Exception) {}
                        }
                        .show()
                }
            }
        }
        findViewById<View>(R.id.scan).setOnClickListener {
            // The extra asks the scanner for QR codes only; the result comes back in
            // onActivityResult under REQ_SCAN.
            val intent = Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE")
            try {
                startActivityForResult(intent, REQ_SCAN)
            } catch (e: ActivityNotFoundException) {
                // Thrown when no app answers SCAN_ACTION, so the user is told the scan failed.
                toast(getString(R.string.pair_scan_failed))
            }
        }
        findViewById<View>(R.id.manual).setOnClickListener {
            // A typed code goes through the same pair path as a scanned one.
            ask(getString(R.string.manual_title), getString(R.string.manual_hint)) { pair(it) }
        }
        revokeAll.setOnClickListener {
            confirm(getString(R.string.revoke_all_confirm)) {
                RemoteGateway.revokeAll(this)
                refresh()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted at once, so the screen is up to date on resume and then every second after.
        handler.post(tick)
    }

    override fun onPause() {
        // Removing the tick here stops the one-second refreshes while the screen is not visible.
        handler.removeCallbacks(tick)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored. A cancelled scan or an empty code shows the
        // failure toast instead of pairing.
        if (requestCode != REQ_SCAN) return
        val code = data?.getStringExtra("SCAN_RESULT")
        if (resultCode != RESULT_OK || code.isNullOrBlank()) toast(getString(R.string.pair_scan_failed))
        else pair(code)
    }

    private fun applyAndRefresh() {
        // The settings must be applied before refresh reads the new state from RemoteAccess and
        // TunnelRunner.
        RemoteAccess.apply(this)
        refresh()
    }

    private fun refresh() {
        val enabled = RemoteSettings.isEnabled(this)
        val quick = RemoteSettings.isQuick(this)
        val token = RemoteSettings.token(this)
        val gatewayError = RemoteAccess.gatewayError
        toggle.isChecked = enabled

        // The first matching case wins: off, then filter not running, then named mode without a
        // token, then a gateway error, and only then the tunnel state. For example, with the
        // switch on, the VPN RUNNING, quick mode, no gateway error and the tunnel CONNECTED with
        // no URLs, the result is remote_status_connected_nohost with a blue dot.
        val (status, dot) = when {
            !enabled -> getString(R.string.remote_status_off) to R.color.ios_tertiary_label
            DnsVpnService.state != DnsVpnService.State.RUNNING ->
                getString(R.string.remote_status_filter_off) to R.color.ios_tertiary_label
            !quick && token == null -> getString(R.string.remote_status_no_token) to R.color.amber_dot
            gatewayError != null -> gatewayError to R.color.ios_red
            else -> when (TunnelRunner.state) {
                // A stopped tunnel is shown as connecting, since the remote switch is on at this
                // point.
                TunnelRunner.State.STOPPED, TunnelRunner.State.CONNECTING ->
                    getString(R.string.tunnel_connecting) to R.color.amber_dot
                TunnelRunner.State.CONNECTED -> getString(
                    if (TunnelRunner.urls.isEmpty()) R.string.remote_status_connected_nohost
                    else R.string.tunnel_connected
                ) to R.color.ios_blue
                // A null message is formatted as an empty string rather than the text null.
                TunnelRunner.State.ERROR ->
                    getString(R.string.remote_status_error, TunnelRunner.message ?: "") to R.color.ios_red
            }
        }
        remoteStatus.text = status
        // mutate gives this view its own drawable state, so the tint does not change other views
        // that share the same background.
        remoteDot.background.mutate().setTint(getColor(dot))

        // When the switch is off, URLs are hidden even if TunnelRunner still holds some.
        val urls = if (enabled) TunnelRunner.urls else emptyList()
        remoteUrl.text = urls.joinToString("\n")
        remoteUrl.visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
        // The copy and share buttons appear and disappear together with the URL text.
        urlActions.visibility = remoteUrl.visibility
        val bad = TunnelRunner.badServices
        // The text is always rebuilt, but it is shown only when remote access is on and some
        // service is listed.
        remoteWarning.text = getString(R.string.remote_bad_service, bad.joinToString("\n"))
        remoteWarning.visibility = if (enabled && bad.isNotEmpty()) View.VISIBLE else View.GONE

        modeQuick.isChecked = quick
        modeNamed.isChecked = !quick
        modeHint.setText(if (quick) R.string.mode_quick_hint else R.string.mode_named_hint)
        // The token section only matters in named mode, so it is hidden in quick mode.
        namedBox.visibility = if (quick) View.GONE else View.VISIBLE
        tokenStatus.setText(if (token == null) R.string.token_none else R.string.token_present)
        tokenSet.setText(if (token == null) R.string.tunnel_paste_token else R.string.tunnel_change_token)
        tokenClear.visibility = if (token == null) View.GONE else View.VISIBLE

        val loggedIn = TunnelRunner.isLoggedIn(this)
        accountDot.background.mutate()
            .setTint(getColor(if (loggedIn) R.color.green_dot else R.color.ios_tertiary_label))
        accountStatus.setText(if (loggedIn) R.string.cloudflare_logged_in else R.string.cloudflare_logged_out)
        accountAction.setText(if (loggedIn) R.string.cloudflare_logout else R.string.cloudflare_login)
        // Con el login lanzado y sin certificado todavía, se espera a la autorización.
        val waiting = !loggedIn && TunnelRunner.loginUrl != null
        accountHint.setText(R.string.cloudflare_waiting)
        accountHint.visibility = if (waiting) View.VISIBLE else View.GONE

        // The session list is fetched on every tick; showSessions decides whether the rows need
        // rebuilding.
        showSessions(RemoteGateway.listSessions(this))
    }

    private fun showSessions(list: List<RemoteGateway.Session>) {
        // Compared with ==, so an equal list keeps the current rows instead of rebuilding them
        // every second.
        if (list == shownSessions) return
        shownSessions = list
        sessionsBox.removeAllViews()
        if (list.isEmpty()) {
            // With an empty list this placeholder is the only row, because the loop below adds
            // nothing.
            sessionsBox.addView(TextView(this).apply { setText(R.string.sessions_empty) })
        }
        // s.created is passed to Date as milliseconds since the epoch and shown in the short
        // locale date and time format.
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        list.forEach { s ->
            val row = LinearLayout(this)
            row.addView(TextView(this).apply {
                text = getString(R.string.session_line, s.device, s.ip, s.country, format.format(Date(s.created)))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(this).apply {
                setText(R.string.action_revoke)
                setOnClickListener {
                    // Revokes by the session's hash. The following refresh fetches a changed list,
                    // so the row disappears.
                    RemoteGateway.revoke(this@RemoteActivity, s.hash)
                    refresh()
                }
            })
            sessionsBox.addView(row)
        }
        // Revoke all is offered only when there is at least one session.
        revokeAll.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun askToken() {
        // The hint changes with whether a Cloudflare login is already present.
        val hint = if (TunnelRunner.isLoggedIn(this)) R.string.tunnel_token_hint_login else R.string.tunnel_token_hint
        ask(getString(R.string.tunnel_token_title), getString(hint)) { input ->
            job(R.string.job_configuring_tunnel, { TunnelRunner.resolveToken(this, input) }) { token ->
                RemoteSettings.setToken(this, token)
                applyAndRefresh()
            }
        }
    }

    /** Empareja el código leído o tecleado, tras confirmarlo el usuario. */
    private fun pair(raw: String) {
        // toast returns Unit, so return toast(...) both informs the user and ends pair. Pairing
        // needs a running gateway, and pendingPairing gives null for an unknown code.
        if (!RemoteGateway.isRunning()) return toast(getString(R.string.pair_not_running))
        val pairing = RemoteGateway.pendingPairing(raw) ?: return toast(getString(R.string.pair_not_found))
        AlertDialog.Builder(this)
            .setTitle(R.string.pair_confirm_title)
            .setMessage(
                getString(
                    R.string.pair_confirm_text, RemoteGateway.describeAgent(pairing.userAgent),
                    pairing.ip, pairing.country
                )
            )
            .setPositiveButton(R.string.pair_allow) { _, _ ->
                RemoteGateway.approve(pairing.code)
                toast(getString(R.string.pair_done))
            }
            .setNegativeButton(R.string.pair_deny) { _, _ -> RemoteGateway.deny(pairing.code) }
            .show()
    }

    /** Ejecuta work fuera del hilo principal con un aviso; su error se muestra al usuario. */
    private fun <T> job(label: Int, work: () -> T, done: (T) -> Unit) {
        // The dialog cannot be cancelled, so it stays until the work ends and the user cannot
        // start a second job from the screen.
        val dialog = AlertDialog.Builder(this).setMessage(label).setCancelable(false).show()
        thread(name = "remote-job") {
            // runCatching turns any exception from work into a failed Result, so the thread never
            // dies with the dialog still open.
            val result = runCatching(work)
            // Dismissing the dialog and running done touch views, so both happen on the UI thread.
            runOnUiThread {
                dialog.dismiss()
                // On success done gets the value; on failure the user sees the message, or the
                // exception's toString when there is no message.
                result.fold(done) { e ->
                    AlertDialog.Builder(this)
                        .setMessage(e.message ?: e.toString())
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }
    }

    private fun ask(title: String, hint: String, onText: (String) -> Unit) {
        // The entry is trimmed before onText gets it; cancel calls nothing.
        val input = EditText(this).apply { this.hint = hint }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onText(input.text.toString().trim()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirm(message: String, onYes: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onYes() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        // Matched in onActivityResult to recognise the scanner's answer.
        private const val REQ_SCAN = 1
        /** Intent del escáner de ZXing; el código vuelve en el extra SCAN_RESULT. */
        private const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"

        /** Diálogo con el texto del log, o log_empty si no hay nada. */
        fun showLog(ctx: Context, title: String, file: File) {
            // A missing file and a blank file both show log_empty.
            val text = (if (file.isFile) file.readText() else "").ifBlank { ctx.getString(R.string.log_empty) }
            val view = TextView(ctx).apply {
                this.text = text
                typeface = Typeface.MONOSPACE
                textSize = 12f
                setTextIsSelectable(true)
                // Padding is given in pixels.
                setPadding(48, 32, 48, 0)
            }
            // The text is wrapped in a ScrollView so long logs can scroll; MainActivityTest reads
            // the text through this same ScrollView.
            AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(ScrollView(ctx).apply { addView(view) })
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
