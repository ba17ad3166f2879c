/*
 * End-to-end test of binding a mobile number. Signed out, the bind screen closes itself and opens
 * login. Signed in, a new number is bound after a wrong and then a right SMS code, and the bound
 * number must survive a simulated restart.
 */
package com.mivibex.taijijiaoxue

import com.mivibex.taijijiaoxue.data.Data
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BindMobileTest : UserTestBase() {
    @Test
    fun bindsANewMobileWhichTheSavedUserKeeps() {
        launch()
        // Created before any registration, so no user is signed in yet.
        val signedOut = Robolectric.buildActivity(BindMobileActivity::class.java).create().get()
        assertTrue(signedOut.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)

        register("secret1")
        val user = open(UserActivity::class.java)
        row(user, 0).performClick()
        val bind = next(user, BindMobileActivity::class.java)
        // An 11-digit number no other test used: newMobile "13900012345" gives "138" + "00012" +
        // "042", that is "13800012042".
        val mobile = "138" + newMobile().substring(3, 8) + "042"
        bind.type(R.id.edit_phone, mobile)
        bind.tap(R.id.button_sms)
        waitUntil { server.smsCode("86-$mobile", 5) != null }
        bind.type(R.id.edit_sec_code, "123")
        bind.type(R.id.edit_pwd, "secret1")
        // A wrong code must keep submit disabled.
        assertFalse(bind.enabled(R.id.button_submit))
        bind.type(R.id.edit_sec_code, server.smsCode("86-$mobile", 5))
        bind.tap(R.id.button_submit)
        waitUntil { bind.isFinishing }
        assertEquals(mobile.toLong(), Data.user!!.mobile)

        // Clears the in-memory data as a restart would, so the assertions after it read what
        // initialize loads from storage.
        newProcess()
        Data.initialize(app)
        assertEquals(mobile.toLong(), Data.user!!.mobile)
        assertEquals(masked(mobile), row(open(UserActivity::class.java), 0).value())
    }
}
