package com.fenteza.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * The phone's part under Robolectric: the folder its installer extracts the app's binaries to
 * (stubs/), the user's answers to the prompts, and the system's delivery of the intents that the
 * app sends to DnsVpnService.
 */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    private var service: ServiceController<DnsVpnService>? = null
    private var startId = 0

    init {
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The user allows the notification permission and the VPN consent that the activity asked for. */
    fun allow(activity: Activity) {
        val shadow = shadowOf(activity)
        shadow.lastRequestedPermission?.let { req ->
            shadowOf(app).grantPermissions(*req.requestedPermissions)
            activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        }
        shadow.nextStartedActivityForResult?.let {
            ShadowVpnService.setPrepareResult(null)
            shadow.receiveResult(it.intent, Activity.RESULT_OK, null)
        }
    }

    /** Hands each intent that the app started a service with to DnsVpnService. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val svc = service ?: Robolectric.buildService(DnsVpnService::class.java, intent).create()
            service = svc
            svc.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Keeps the main looper going until check holds or the time is up. */
    fun until(seconds: Int, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            deliver()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (check()) return true
            Thread.sleep(100)
        }
        return false
    }

    /** The switch, the user's answers, then the service start; true once the filter server answers. */
    fun startVpn(activity: MainActivity): Boolean {
        activity.findViewById<View>(R.id.toggle).performClick()
        allow(activity)
        return until(20) { DnsVpnService.state == DnsVpnService.State.RUNNING } && until(10) { AdGuardRunner.isReady() }
    }

    fun stopVpn() {
        app.startService(Intent(app, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_STOP))
        deliver()
        service?.destroy()
        until(10) { !AdGuardRunner.isReady() }
    }
}
