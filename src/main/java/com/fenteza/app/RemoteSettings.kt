package com.fenteza.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferencias del acceso remoto. Las lee [RemoteAccess] al aplicar la
 * config.
 */
object RemoteSettings {

    /**
     * Renaming this file or the keys below loses the stored values.
     */
    private const val PREFS = "remote"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_QUICK = "quick"
    private const val KEY_TOKEN = "tunnel_token"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Toggle maestro; por defecto apagado. */
    fun isEnabled(ctx: Context) = prefs(ctx).getBoolean(KEY_ENABLED, false)
    fun setEnabled(ctx: Context, enabled: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply()

    /** Quick Tunnel frente a token propio; por defecto Quick Tunnel. */
    fun isQuick(ctx: Context) = prefs(ctx).getBoolean(KEY_QUICK, true)
    fun setQuick(ctx: Context, quick: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_QUICK, quick).apply()

    /** Token del túnel propio. Null si no hay ninguno guardado. */
    fun token(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)
    fun setToken(ctx: Context, token: String?) {
        prefs(ctx).edit().apply {
            // Null removes the key, so token() returns null again rather than a stored value.
            if (token == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, token)
        }.apply()
    }

    /**
     * Config efectiva del túnel, o null si se usa token propio y no hay
     * token guardado.
     */
    fun tunnelConfig(ctx: Context): TunnelRunner.Config? = when {
        // Quick mode wins: a saved token is ignored while it is on.
        isQuick(ctx) -> TunnelRunner.Config(quick = true, token = null)
        // A null result here makes RemoteAccess stop the tunnel and the gateway.
        token(ctx) != null -> TunnelRunner.Config(quick = false, token = token(ctx))
        else -> null
    }
}
