package com.fenteza.app

import android.content.Context
import android.util.Log
import kotlin.concurrent.thread

/**
 * Orquesta pasarela + túnel según la config guardada y el estado de la
 * VPN. Las llamadas se serializan.
 */
object RemoteAccess {

    private const val TAG = "RemoteAccess"

    /** Error de la última arrancada de pasarela. */
    @Volatile
    var gatewayError: String? = null
        private set

    /** Acceso remoto activo: pasarela arriba y túnel no parado. */
    fun isActive(): Boolean =
        RemoteGateway.isRunning() && TunnelRunner.state != TunnelRunner.State.STOPPED

    /** Aplica la config guardada en un hilo aparte. */
    fun apply(ctx: Context) {
        // Application context, so the thread does not keep an Activity alive.
        val appCtx = ctx.applicationContext
        thread(name = "remote-apply") { applyBlocking(appCtx) }
    }

    /**
     * Serialises concurrent apply threads and stopAll, so start and stop sequences never
     * interleave.
     */
    @Synchronized
    fun applyBlocking(ctx: Context) {
        TunnelRunner.init(ctx)
        val cfg = RemoteSettings.tunnelConfig(ctx)
        // Remote access needs the VPN running, the toggle on and a usable config; any of them
        // missing stops both.
        if (DnsVpnService.state == DnsVpnService.State.RUNNING &&
            RemoteSettings.isEnabled(ctx) &&
            cfg != null
        ) {
            try {
                RemoteGateway.start(ctx)
                // Cleared only after a successful start.
                gatewayError = null
            } catch (e: Exception) {
                // El túnel no debe levantarse sobre una pasarela caída.
                Log.e(TAG, "No se pudo abrir la pasarela", e)
                gatewayError = ctx.getString(R.string.remote_gateway_error, e.message ?: e.toString())
                TunnelRunner.stop()
                DnsVpnService.refreshNotification(ctx)
                // Notification already refreshed above.
                return
            }
            TunnelRunner.start(ctx, cfg)
        } else {
            // Tunnel stopped before the gateway, the same order as stopAll.
            TunnelRunner.stop()
            RemoteGateway.stop()
        }
        DnsVpnService.refreshNotification(ctx)
    }

    /** Para túnel y pasarela. */
    @Synchronized
    fun stopAll() {
        TunnelRunner.stop()
        RemoteGateway.stop()
    }
}
