/*
 * Runs a password-reset screen: one shared text watcher on three fields enables the SMS and submit
 * buttons, getSms asks for a verification code, and submit sends that code with the new password.
 * The shared Sms countdown drives the SMS button through onSmsCoolDown, which onCreate binds and
 * which restarts after every SMS reply except a captcha error. A captcha error stores needCaptcha
 * and captchaMobile, so the next request for the same number opens the captcha dialog, whose OK
 * calls getSms again. When Data.user is set, its mobile replaces the typed number and the phone
 * field is locked.
 */
package com.mivibex.taijijiaoxue

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.mivibex.taijijiaoxue.baseclass.UserRelatedActivity
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.server.ApiResponseObserver
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.taijijiaoxue.server.UserApiClient
import com.mivibex.taijijiaoxue.util.Sms
import com.mivibex.utility.tool.DoString
import com.mivibex.utility.tool.DoToast
import com.mivibex.zixibox.protobuf.ProtoUser

class ResetPwdActivity : UserRelatedActivity() {
    /**
     * Called on each countdown change: shows the seconds left while Sms.coolDownTime is above
     * zero, and at zero restores the label and re-enables the button only if the phone field holds
     * exactly 11 characters.
     */
    private fun onSmsCoolDown() {
        if (Sms.coolDownTime > 0) {
            findViewById<Button>(R.id.button_sms).text = Sms.coolDownTime.toString()
        } else {
            findViewById<Button>(R.id.button_sms).setText(R.string.get_sms_sec_code)
            findViewById<Button>(R.id.button_sms).isEnabled = findViewById<EditText>(R.id.edit_phone).text.length == 11
        }
    }
    /**
     * Submit needs exactly 11 phone characters, a code of at least 4 and a password of at least 6,
     * so a code of "123" keeps it disabled; the SMS button also waits for the countdown to reach
     * zero.
     */
    private val inputWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            findViewById<Button>(R.id.button_submit).isEnabled =
                findViewById<EditText>(R.id.edit_phone).text.length == 11 &&
                        findViewById<EditText>(R.id.edit_sec_code).text.length > 3 &&
                        findViewById<EditText>(R.id.edit_pwd).text.length > 5
            findViewById<Button>(R.id.button_sms).isEnabled = Sms.coolDownTime <= 0 &&
                    findViewById<EditText>(R.id.edit_phone).text.length == 11
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    override fun loadLayout() = setContentView(R.layout.activity_reset_pwd)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<EditText>(R.id.edit_phone).addTextChangedListener(inputWatcher)
        findViewById<EditText>(R.id.edit_pwd).addTextChangedListener(inputWatcher)
        findViewById<EditText>(R.id.edit_sec_code).addTextChangedListener(inputWatcher)
        // Binds the countdown to this screen, so the button follows Sms.coolDownTime even when it
        // is already running at this point.
        Sms.bindCoolingDown(this::onSmsCoolDown)

        onCaptchaDialogOk = { getSms() }

        Data.user?.let {
            // The field shows a masked number, so getSms and submit send Data.user's mobileStr()
            // rather than the field text.
            findViewById<EditText>(R.id.edit_phone).setText(DoString.mosaicMobile(it.mobile))
            findViewById<EditText>(R.id.edit_phone).isEnabled = false
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun getSms(v: View? = null) {
        findViewById<TextView>(R.id.text_error).text = ""
        findViewById<Button>(R.id.button_sms).isEnabled = false
        // The typed number gets the "86-" prefix and is sent only when no user is logged in.
        val phone = "86-${findViewById<EditText>(R.id.edit_phone).text}"
        val mobile = Data.user?.mobileStr() ?: phone
        // After a captcha error for this same number, the dialog opens instead of a request, and
        // the button is enabled again so the user can retry.
        if (needCaptcha && captchaMobile == mobile) {
            showCaptchaDlg()
            findViewById<Button>(R.id.button_sms).isEnabled = true
            return
        }
        // Blocks a second request while the countdown runs.
        if (Sms.coolDownTime > 0) return
        UserApiClient.getSms(this, mobile, 4, captcha)
        .subscribe(object : ApiResponseObserver() {
            override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                when (apiResponse.code) {
                    ResponseObserver.SUCCESS -> {
                        Sms.startCoolDown(this@ResetPwdActivity::onSmsCoolDown)
                        DoToast.showShortToast(R.string.get_sms_success)
                    }
                    // Verification failed: the response tells whether a captcha is needed
                    ResponseObserver.CAPTCHA_WRONG -> {
                        val resp = ProtoUser.VerifyFailedResp.parseFrom(apiResponse.respProto)
                        needCaptcha = resp.needCaptcha
                        captchaMobile = mobile
                        showCaptchaDlg()
                        findViewById<Button>(R.id.button_sms).isEnabled = true
                    }
                    else -> {
                        findViewById<TextView>(R.id.text_error).text = ResponseObserver.getCodeString(apiResponse.code) ?: apiResponse.message
                        // Failures other than a captcha error still start the countdown, so the
                        // button stays disabled until it ends.
                        Sms.startCoolDown(this@ResetPwdActivity::onSmsCoolDown)
                    }
                }
            }
        })
    }

    @Suppress("UNUSED_PARAMETER")
    fun submit(v: View? = null) {
        findViewById<TextView>(R.id.text_error).text = ""
        // Disabled until the reply comes back, which stops duplicate submits.
        findViewById<Button>(R.id.button_submit).isEnabled = false
        val phone = "86-${findViewById<EditText>(R.id.edit_phone).text}"
        UserApiClient.resetPwd(
            this,
            Data.user?.mobileStr() ?: phone,
            findViewById<EditText>(R.id.edit_sec_code).text.toString().toInt(),
            findViewById<EditText>(R.id.edit_pwd).text.toString()
        ).subscribe(object : ApiResponseObserver() {
            override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                when (apiResponse.code) {
                    ResponseObserver.SUCCESS -> {
                        User.login(ProtoUser.User.parseFrom(apiResponse.respProto))
                        // An enabled phone field means nobody was logged in before, so the reset
                        // also logs the user in and broadcasts ACTION_USER_LOGIN; otherwise only
                        // the reset message shows.
                        if (findViewById<EditText>(R.id.edit_phone).isEnabled) {
                            DoToast.showShortToast(R.string.reset_success_and_login)
                            sendBroadcast(Intent(User.ACTION_USER_LOGIN))
                        } else {
                            DoToast.showShortToast(R.string.reset_success)
                        }
                        finish()
                    }
                    else -> {
                        findViewById<TextView>(R.id.text_error).text = ResponseObserver.getCodeString(apiResponse.code) ?: apiResponse.message
                        // Re-enabled so the user can correct the input and retry.
                        findViewById<Button>(R.id.button_submit).isEnabled = true
                    }
                }
            }
        })
    }

    /**
     * Login and logout events need no handling on this screen.
     */
    override fun onUserLogin() {}

    override fun onUserLogout() {}
}
