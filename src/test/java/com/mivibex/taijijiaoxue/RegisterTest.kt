/*
 * Covers registration and the shared SMS cool-down. It checks the field rules for the SMS and
 * register buttons, a countdown from 61 shown on the SMS button, and the server's own gap between
 * codes. A screen opened during the countdown must still end in the idle state. A direct executor
 * runs the countdown on the test thread, so its ticks can be recorded in order.
 */
package com.mivibex.taijijiaoxue

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import com.google.common.util.concurrent.MoreExecutors
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.util.Sms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RegisterTest : UserTestBase() {
    @Test
    fun registersWithTheSmsCodeAfterA61SecondCoolDown() {
        launch()
        // The cool-down ticks (instant on Robolectric's clock) run on the thread that starts them.
        MyApp.executorService = MoreExecutors.newDirectExecutorService()
        val reg = open(RegisterActivity::class.java)
        val mobile = newMobile()
        // The SMS button needs a full mobile, and register also needs a four-digit code and a
        // six-character password.
        reg.type(R.id.edit_phone, mobile.dropLast(1))
        assertFalse(reg.enabled(R.id.button_sms))
        reg.type(R.id.edit_phone, mobile)
        assertTrue(reg.enabled(R.id.button_sms))
        reg.type(R.id.edit_sec_code, "123")
        reg.type(R.id.edit_pwd, "secret1")
        assertFalse(reg.enabled(R.id.button_register))
        reg.type(R.id.edit_sec_code, "1234")
        reg.type(R.id.edit_pwd, "secre")
        assertFalse(reg.enabled(R.id.button_register))

        val sms = reg.findViewById<Button>(R.id.button_sms)
        val shown = ArrayList<String>()
        // Records each text the SMS button shows, marked ' on' while enabled; at 30 it types a
        // valid password to exercise input during the countdown.
        sms.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                shown += "$s" + if (sms.isEnabled) " on" else ""
                if ("$s" == "30") reg.type(R.id.edit_pwd, "secret1") // typing while it counts down
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        reg.tap(R.id.button_sms)
        waitUntil { sms.isEnabled }
        // Every second from 61 down to 1 must appear once after distinct(); texts not starting
        // with a digit are left out.
        assertEquals((61 downTo 1).map { "$it" }, shown.filter { it[0].isDigit() }.distinct())
        assertEquals(str(R.string.get_sms_sec_code), sms.text.toString())
        assertEquals(str(R.string.get_sms_success), ShadowToast.getTextOfLatestToast())
        // the server still keeps its 60 s between two codes
        reg.tap(R.id.button_sms)
        waitUntil { reg.text(R.id.text_error) == str(R.string.resp_code_4301) }

        reg.type(R.id.edit_sec_code, server.smsCode("86-$mobile", 2))
        reg.tap(R.id.button_register)
        waitUntil { reg.isFinishing }
        assertEquals(mobile.toLong(), Data.user!!.mobile)
        assertEquals(str(R.string.register_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aScreenOpenedDuringTheCoolDownFollowsItToTheEnd() {
        // Starts only after any earlier countdown has ended, so the callback sees a full run.
        waitUntil { Sms.coolDownTime == 0 }
        MyApp.executorService = MoreExecutors.newDirectExecutorService()
        var reset: ResetPwdActivity? = null
        // At the 30 tick a reset screen opens, and after the countdown its SMS button must show
        // the idle text again.
        Sms.startCoolDown { if (Sms.coolDownTime == 30 && reset == null) reset = open(ResetPwdActivity::class.java) }
        assertEquals(str(R.string.get_sms_sec_code), reset!!.text(R.id.button_sms))
    }
}
