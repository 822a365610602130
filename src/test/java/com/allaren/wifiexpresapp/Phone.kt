/*
 * Points Robolectric's WifiManager shadow at a router on the DHCP gateway and at a fixed phone
 * address. It also gives every test class a wait that polls while running the paused main looper.
 */
package com.allaren.wifiexpresapp

import android.Manifest
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.TextView
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

// The phone of the tests and of the start: its Wi-Fi, pointed at the router stand-in, and a wait for network answers
// on Robolectric's paused main looper.
const val PHONE_IP = "10.5.50.23"

fun connectWifi(gateway: String = "127.0.0.1", location: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    if (location) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
    val address = ByteBuffer.wrap(InetAddress.getByName(gateway).address).order(ByteOrder.LITTLE_ENDIAN).int
    wifi.setDhcpInfo(DhcpInfo().apply { this.gateway = address })
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff")
    shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP))
    wifi.setConnectionInfo(info)
}

fun waitUntil(what: String, done: () -> Boolean) {
    // Polls for up to 10 s, running queued main-looper tasks every 20 ms so that answers posted
    // from network threads are delivered. The final done() call decides the assertion, even on
    // timeout.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", done())
}

fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
