/*
 * Switches a DNS VPN service on and off and, while it runs, shows a web admin panel served on the
 * loopback address inside a WebView. A one-second tick reads DnsVpnService.state and rebuilds the
 * whole screen from it: status texts, dot colour, switch, start button, and whether the panel or
 * the idle view is shown. Starting goes through a chain: notification permission on Android 13 and
 * later, then the system VPN consent, then a start intent to the service. Once the state is
 * RUNNING, a background probe waits for the panel, logs in, sets the session cookie and loads the
 * page. The shared flags panelLoaded and probing, touched only on the main thread, decide which
 * view is visible and keep refresh() from starting a second probe.
 */
package com.fenteza.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.util.Linkify
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Interruptor de la VPN + la consola de AdGuard Home embebida (puerto 3000).
 */
class MainActivity : Activity() {

    /**
     * Views bound in onCreate; refresh() and the click handlers rely on onCreate having run first.
     */
    private lateinit var statusText: TextView
    private lateinit var statusDot: View
    private lateinit var toggle: Switch
    private lateinit var webView: WebView
    private lateinit var idleView: View
    private lateinit var idleStatus: TextView
    private lateinit var activateButton: Button

    /**
     * Bound to the main looper, so tick and refresh() run on the UI thread and may touch views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from the moment probePanel starts loading the panel until the VPN leaves RUNNING or a
     * late redirect to the login page is caught. It chooses between webView and idleView and
     * whether Back navigates inside the WebView.
     */
    private var panelLoaded = false
    /**
     * True while a probe thread is running; refresh() will not start another probe until it is
     * cleared.
     */
    private var probing = false

    /**
     * Runs refresh() and then reposts itself 1000 ms later, so the screen follows the service
     * about once per second while it is in the foreground.
     */
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 1_000)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.status)
        statusDot = findViewById(R.id.status_dot)
        toggle = findViewById(R.id.toggle)
        webView = findViewById(R.id.webview)
        idleView = findViewById(R.id.idle)
        idleStatus = findViewById(R.id.idle_status)
        activateButton = findViewById(R.id.activate)

        // Depuración remota del WebView solo en builds depurables.
        val debuggable = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        WebView.setWebContentsDebuggingEnabled(debuggable)
        // JavaScript must be on for evaluateJavascript to apply panelScript.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Fondo del WebView con el color de la app antes de la primera pintura.
        webView.setBackgroundColor(getColor(R.color.ios_background))
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                // Enlaces que salgan de la IP loopback → navegador del sistema.
                if (request.url.host == "127.0.0.1") return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: Exception) {}
                return true
            }

            // Las fuentes del panel se sirven desde los recursos del APK.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? {
                // A URL without a path is loaded normally.
                val path = request.url.path ?: return null
                if (request.url.host == "127.0.0.1" && path.startsWith(FONT_PREFIX)) {
                    val font = FONTS[path.removePrefix(FONT_PREFIX)] ?: return null
                    val response = WebResourceResponse(
                        "font/ttf", null, resources.openRawResource(font)
                    )
                    // A one-year cache lifetime, plus a wildcard origin so the font may be used
                    // from any origin.
                    response.responseHeaders = mapOf(
                        "Cache-Control" to "max-age=31536000",
                        "Access-Control-Allow-Origin" to "*"
                    )
                    return response
                }
                return null
            }

            // Si el panel manda al login, se detiene la carga y refresh()
            // vuelve a iniciar sesión; durante 10 s tras un login no se
            // reacciona.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Example: a login at time T followed by a redirect at T+4 s is ignored. A
                // redirect at T+15 s stops the load and clears panelLoaded, so within a second
                // refresh() starts a new probe that logs in again.
                if (panelLoaded && Uri.parse(url).path == "/login.html" &&
                    System.currentTimeMillis() - lastLogin > 10_000
                ) {
                    view.stopLoading()
                    panelLoaded = false
                }
            }

            // El script se aplica al hacerse visible la página y otra vez al
            // terminar de cargar.
            override fun onPageCommitVisible(view: WebView, url: String) {
                // The script reuses its style element by id and registers the hash guard only
                // once, so running it at both stages does no harm.
                view.evaluateJavascript(panelScript, null)
            }

            override fun onPageFinished(view: WebView, url: String) {
                view.evaluateJavascript(panelScript, null)
            }
        }

        // The choice follows the service's live state, not the switch's checked value; refresh()
        // then resets isChecked to the real state.
        toggle.setOnClickListener {
            if (isActive()) stopVpn() else requestStart()
        }
        activateButton.setOnClickListener { requestStart() }
        findViewById<View>(R.id.log).setOnClickListener { showMenu(it) }
        findViewById<View>(R.id.about).setOnClickListener { showAbout() }
    }

    /**
     * Posting at once refreshes the screen as soon as the activity returns, rather than after one
     * second.
     */
    override fun onResume() {
        super.onResume()
        handler.post(tick)
    }

    override fun onPause() {
        // Stops the polling while the activity is not in the foreground.
        handler.removeCallbacks(tick)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the panel's history only while the panel is shown. The history is cleared
        // when the panel loads, so the panel's first page is the bottom of the stack.
        if (panelLoaded && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    private fun isActive(): Boolean {
        val state = DnsVpnService.state
        // STARTING counts as active, so tapping the switch during startup sends a stop.
        return state == DnsVpnService.State.STARTING || state == DnsVpnService.State.RUNNING
    }

    /**
     * Explicit intent to DnsVpnService; the action string tells the service whether to start or
     * stop.
     */
    private fun serviceIntent(action: String) =
        Intent(this, DnsVpnService::class.java).setAction(action)

    private fun requestStart() {
        // Without the permission on Android 13 and later, the flow pauses here and resumes in
        // onRequestPermissionsResult. On older versions it goes straight to prepareVpn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
            return
        }
        prepareVpn()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Si la notificación se deniega se sigue igual.
        if (requestCode == REQ_NOTIFICATIONS) prepareVpn()
    }

    private fun prepareVpn() {
        // prepare returns null when consent was already given, so the service starts at once.
        // Otherwise the system dialog is shown and the answer arrives in onActivityResult.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, REQ_VPN)
        } else {
            startVpn()
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If the user declines the dialog, nothing is sent; the next tick keeps showing the
        // stopped state.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) startVpn()
    }

    private fun startVpn() {
        startService(serviceIntent(DnsVpnService.ACTION_START))
    }

    private fun stopVpn() {
        startService(serviceIntent(DnsVpnService.ACTION_STOP))
    }

    private fun refresh() {
        val state = DnsVpnService.state
        // For ERROR with a null lastError, the format gets an empty string. For RUNNING before the
        // panel has loaded, the waiting text is shown.
        val message = when (state) {
            DnsVpnService.State.STOPPED -> getString(R.string.status_stopped)
            DnsVpnService.State.STARTING -> getString(R.string.status_starting)
            DnsVpnService.State.RUNNING -> getString(
                if (panelLoaded) R.string.status_running else R.string.status_waiting_panel
            )
            DnsVpnService.State.ERROR -> getString(
                R.string.status_error, DnsVpnService.lastError ?: ""
            )
        }
        val active = isActive()

        // The main status line only says stopped on ERROR; the detailed message goes to idleStatus
        // below.
        statusText.text = if (state == DnsVpnService.State.ERROR)
            getString(R.string.status_stopped) else message
        // mutate() gives this view its own drawable, so the tint does not spread to other users of
        // the same background.
        statusDot.background.mutate().setTint(
            getColor(
                when (state) {
                    DnsVpnService.State.STOPPED -> R.color.ios_tertiary_label
                    DnsVpnService.State.STARTING -> R.color.amber_dot
                    DnsVpnService.State.RUNNING ->
                        // Verde = protegido; azul con el acceso remoto activo.
                        if (RemoteAccess.isActive()) R.color.ios_blue else R.color.green_dot
                    DnsVpnService.State.ERROR -> R.color.ios_red
                }
            )
        )
        idleStatus.text = message

        toggle.isChecked = active
        // INVISIBLE keeps the button's layout space, so the idle view does not shift when the
        // button hides.
        activateButton.visibility = if (active) View.INVISIBLE else View.VISIBLE
        activateButton.setText(
            if (state == DnsVpnService.State.ERROR) R.string.action_retry
            else R.string.action_start
        )

        // Con la VPN en marcha se carga el panel; si se para, se descarga.
        if (state == DnsVpnService.State.RUNNING) {
            // Only one probe is started at a time. A failed probe clears probing, so the next tick
            // retries.
            if (!panelLoaded && !probing) probePanel()
        } else if (panelLoaded) {
            panelLoaded = false
            // Loading a blank page unloads the panel when the VPN stops or fails.
            webView.loadUrl("about:blank")
        }
        webView.visibility = if (panelLoaded) View.VISIBLE else View.GONE
        idleView.visibility = if (panelLoaded) View.GONE else View.VISIBLE
    }

    // Momento del último login, para no reaccionar al login recién hecho.
    private var lastLogin = 0L

    // Comprueba en segundo plano si AdGuard Home está listo e inicia sesión
    // antes de cargar el panel.
    private fun probePanel() {
        // Set on the main thread before the thread starts, so the next tick cannot start a second
        // probe.
        probing = true
        thread(name = "panel-probe") {
            val ready = AdGuardRunner.isReady()
            // El login se hace fuera del hilo principal; la cookie se inyecta
            // después en el WebView.
            val token = if (ready) PanelAuth.login(this) else null
            // Checked again on the UI thread, since the state may have changed or the panel may
            // have loaded during the probe. If the panel was not ready, nothing is loaded and the
            // next tick probes again.
            runOnUiThread {
                probing = false
                if (ready && !panelLoaded && DnsVpnService.state == DnsVpnService.State.RUNNING) {
                    // Recorded even without a token, so the 10 s grace in onPageStarted also
                    // covers a failed login.
                    lastLogin = System.currentTimeMillis()
                    if (token != null) {
                        // Cookie de sesión del panel en la raíz.
                        CookieManager.getInstance().apply {
                            // The cookie is scoped to the path /, so every panel page sends it.
                            setCookie(PANEL_URL, "agh_session=$token; Path=/; HttpOnly; SameSite=Lax")
                            // flush() writes the cookie to storage before the panel request is
                            // made.
                            flush()
                        }
                    }
                    panelLoaded = true
                    webView.clearHistory() // sin páginas anteriores en la pila
                    webView.loadUrl(PANEL_URL)
                }
            }
        }
    }

    // CSS de assets/panel.css inyectado en el panel; además oculta el cierre
    // de sesión y evita la guía.
    private val panelScript by lazy {
        // Built on first use and then cached for the life of the activity. JSONObject.quote turns
        // the CSS into a valid JavaScript string literal. The guard rewrites hashes such as #guide
        // or #/guide to #.
        val css = assets.open("panel.css").bufferedReader().use { it.readText() }
        """
        (function () {
            var style = document.getElementById('fenteza-style');
            if (!style) {
                style = document.createElement('style');
                style.id = 'fenteza-style';
                document.head.appendChild(style);
            }
            // En la app no hay sesión que cerrar: entra sola con la credencial interna.
            style.textContent = ${JSONObject.quote("$css\na[href*=\"logout\"]{display:none!important}")};
            if (!window.fentezaGuard) {
                window.fentezaGuard = function () {
                    if (/^#\/?guide/.test(location.hash)) location.replace('#');
                };
                window.addEventListener('hashchange', window.fentezaGuard);
            }
            window.fentezaGuard();
        })();
        """.trimIndent()
    }

    private fun showMenu(anchor: View) {
        // Menú con acceso remoto, logs y Acerca de.
        val menu = PopupMenu(this, anchor)
        // Item ids 1 to 4 are matched in the click listener below; the fourth argument sets the
        // display order.
        menu.menu.add(0, 1, 0, R.string.menu_remote)
        menu.menu.add(0, 2, 1, R.string.menu_log_agh)
        menu.menu.add(0, 3, 2, R.string.menu_log_tunnel)
        menu.menu.add(0, 4, 3, R.string.action_about)
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> startActivity(Intent(this, RemoteActivity::class.java))
                2 -> showLog()
                3 -> RemoteActivity.showLog(
                    this, getString(R.string.tunnel_log_title), TunnelRunner.logFile(this)
                )
                4 -> showAbout()
            }
            // Returning true marks every click as handled.
            true
        }
        menu.show()
    }

    // Nombre y versión de la app junto a las versiones incluidas.
    private fun showAbout() {
        // A missing versionName is shown as empty.
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        val message = TextView(this).apply {
            text = getString(
                R.string.about_text, getString(R.string.app_name), version,
                "v0.107.79", "2026.10.7"
            )
            textSize = 14f
            autoLinkMask = Linkify.WEB_URLS
            setTextIsSelectable(true)
            // setPadding takes pixels, not dp.
            setPadding(48, 32, 48, 0)
        }
        // The ScrollView lets long text scroll inside the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.action_about)
            .setView(ScrollView(this).apply { addView(message) })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showLog() {
        // AdGuard log in the shared log viewer; the tunnel log from the menu uses the same viewer.
        RemoteActivity.showLog(this, getString(R.string.log_title), AdGuardRunner.logFile(this))
    }

    companion object {
        /**
         * Request codes that tell the VPN consent result apart from the permission result; they
         * must stay distinct.
         */
        private const val REQ_VPN = 1
        private const val REQ_NOTIFICATIONS = 2
        /**
         * Loopback address and port used both for the cookie and for loading the panel.
         */
        const val PANEL_URL = "http://127.0.0.1:3000/"
        /**
         * Font requests under this path are served from the keys in FONTS.
         */
        const val FONT_PREFIX = "/__aghome_font/"
        // Fuentes del panel por nombre de fichero y su recurso.
        val FONTS = mapOf(
            "geist-400.ttf" to R.font.geist_400,
            "geist-500.ttf" to R.font.geist_500,
            "geist-600.ttf" to R.font.geist_600,
            "geist-700.ttf" to R.font.geist_700,
            "geist-mono-400.ttf" to R.font.geist_mono_400,
            "geist-mono-500.ttf" to R.font.geist_mono_500
        )
    }
}
