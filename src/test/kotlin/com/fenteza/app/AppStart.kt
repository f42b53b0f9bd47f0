package com.fenteza.app

import android.widget.TextView
import com.fenteza.app.stubs.TunDevice
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app as the phone does, under Robolectric, for -Dseconds (60 by default).
 * -Dagh.config=FILE puts that config in the filter server's folder first, as one pushed to the phone.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val phone = Phone()
        System.getProperty("agh.config")?.let {
            File(it).copyTo(File(AdGuardRunner.workDir(phone.app).apply { mkdirs() }, "AdGuardHome.yaml"), true)
        }
        val activity = phone.launch()
        val status = activity.findViewById<TextView>(R.id.status)
        val idle = activity.findViewById<TextView>(R.id.idle_status)
        println("DNS for the phone's apps: udp 127.0.0.1:${TunDevice.apps.localPort}")
        var last = ""
        phone.startVpn(activity)
        phone.until(Integer.getInteger("seconds", 60)) {
            val line = "${status.text} | ${idle.text}"
            if (line != last) println(line)
            last = line
            false
        }
        phone.stopVpn()
        println("${status.text} | ${DnsVpnService.state}")
    }
}
