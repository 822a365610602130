/*
 * Checks ProfileActivity against the router's tables, opened with the intent that MainActivity's
 * profile button starts. With a session for PHONE_IP it should show the user, a masked password
 * that a button toggles, and the plan with its duration. Without a session, or without a router,
 * it should show the matching status.
 */
package com.allaren.wifiexpresapp

import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Router
import stubs.StubRunner

@RunWith(StubRunner::class)
class ProfileActivityTest {
    @Before
    fun resetRouter() = Router.reset()

    private fun statusOf(profile: ProfileActivity) = profile.text(R.id.profile_status_text)

    @Test
    fun profileShowsSessionUserPasswordAndPlan() {
        // The user and its active session at the phone's address tie the profile to 1hora, whose
        // session-timeout of 1h is expected as "Duración del Plan: 1h".
        Router.users += mutableMapOf(".id" to "*7", "name" to "04141234567", "password" to "54321", "profile" to "1hora")
        Router.active += mutableMapOf(".id" to "*A1", "user" to "04141234567", "address" to PHONE_IP)
        connectWifi()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_go_profile).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        val details = profile.findViewById<ListView>(R.id.list_tickets_user)
        // The details adapter being set marks the end of the profile's router lookups.
        waitUntil("the plan details") { details.adapter != null }

        assertEquals("04141234567", profile.text(R.id.profile_username))
        assertEquals("****", profile.text(R.id.profile_password))
        val showPassword = profile.findViewById<View>(R.id.btn_show_password)
        showPassword.performClick()
        assertEquals("54321", profile.text(R.id.profile_password))
        showPassword.performClick()
        assertEquals("****", profile.text(R.id.profile_password))
        assertEquals(listOf("Plan: 1hora", "Duración del Plan: 1h"), (0 until details.adapter.count).map { details.adapter.getItem(it) })

        profile.findViewById<View>(R.id.btn_profile_back).performClick()
        assertTrue(profile.isFinishing)
    }

    @Test
    fun profileWithoutSessionOrRouter() {
        connectWifi()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil("no session") { statusOf(profile) == "ℹ️ Sin sesión activa" }

        connectWifi(gateway = "127.0.0.2")
        val offline = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil("no router") { statusOf(offline) == "❌ Error: Router inaccesible" }
    }
}
