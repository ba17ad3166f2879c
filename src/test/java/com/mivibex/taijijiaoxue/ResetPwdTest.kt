/*
 * Covers password reset for a signed-in user and for a signed-out one. For the signed-in user the
 * stored mobile is shown masked and locked; the signed-out user types the mobile and is logged in
 * by the reset. reset() requests a code, waits for the success toast, enters the server's code and
 * the new password, then submits.
 */
package com.mivibex.taijijiaoxue

import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ResetPwdTest : UserTestBase() {
    private fun ResetPwdActivity.reset(mobile: String, password: String) {
        // Cleared so the wait below only sees this request's toast.
        ShadowToast.reset()
        tap(R.id.button_sms)
        waitUntil { ShadowToast.getTextOfLatestToast() == str(R.string.get_sms_success) }
        type(R.id.edit_sec_code, server.smsCode("86-$mobile", 4))
        type(R.id.edit_pwd, password)
        assertTrue(enabled(R.id.button_submit))
        tap(R.id.button_submit)
        waitUntil { isFinishing }
    }

    @Test
    fun resetsSignedInForTheStoredMobileAndSignedOutForTheTypedOne() {
        launch()
        val signedOut = register("secret1")
        val signedIn = register("secret1")
        Thread.sleep(60_000) // the server's real gap between two codes to one mobile
        val user = open(UserActivity::class.java)
        // The user screen's second row opens the reset screen.
        row(user, 1).performClick()
        val reset = next(user, ResetPwdActivity::class.java)
        assertEquals(masked(signedIn), reset.text(R.id.edit_phone))
        assertFalse(reset.enabled(R.id.edit_phone))
        assertTrue(reset.enabled(R.id.button_sms))
        reset.reset(signedIn, "secret2")
        assertEquals(str(R.string.reset_success), ShadowToast.getTextOfLatestToast())

        User.logout()
        val again = open(ResetPwdActivity::class.java)
        again.type(R.id.edit_phone, signedOut)
        again.reset(signedOut, "secret2")
        assertEquals(signedOut.toLong(), Data.user!!.mobile)
        assertEquals(str(R.string.reset_success_and_login), ShadowToast.getTextOfLatestToast())

        User.logout()
        // The new password must also work for an ordinary login.
        open(LoginActivity::class.java).login(signedOut, "secret2")
        waitUntil { Data.user != null }
    }
}
