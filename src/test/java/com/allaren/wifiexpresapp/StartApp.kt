/*
 * Opens MainActivity once against the local router and portal and prints its header, status and
 * any plans. The wait ends on the first plan row or on a status containing ❌, so a failed start is
 * printed instead of timing out.
 */
package com.allaren.wifiexpresapp

import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubs.StubRunner

// The README's start (not a test): opens MainActivity under Robolectric against the stand-ins and prints its first screen.
@RunWith(StubRunner::class)
class StartApp {
    @Test
    fun start() {
        connectWifi()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val plans = activity.findViewById<LinearLayout>(R.id.list_plans)
        waitUntil("the first screen") { plans.childCount > 0 || "❌" in activity.text(R.id.status_bar) }
        println("=== ${activity.text(R.id.header_logo_text)} ===")
        println(activity.text(R.id.status_bar))
        (0 until plans.childCount).forEach { println((plans.getChildAt(it) as TextView).text) }
    }
}
