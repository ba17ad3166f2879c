/*
 * Lets a logged-in user bind a mobile number by entering the phone, a password and an SMS code.
 * getSms asks the server for a code and submit sends the binding request. If the server answers
 * CAPTCHA_WRONG, either call records that a captcha is needed, which number and which request were
 * refused, then shows the captcha dialog. The dialog's OK handler re-runs that same request with
 * the inherited captcha value. A shared Sms countdown drives the SMS button through onSmsCoolDown,
 * and inputWatcher enables both buttons from the field lengths.
 */
package com.mivibex.taijijiaoxue

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mivibex.taijijiaoxue.baseclass.AuthoredActivity
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.server.ApiResponseObserver
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.taijijiaoxue.server.UserApiClient
import com.mivibex.taijijiaoxue.util.Sms
import com.mivibex.utility.tool.DoToast
import com.mivibex.zixibox.protobuf.ProtoUser

class BindMobileActivity : AuthoredActivity() {
    /**
     * Records which request a captcha challenge interrupted, so the dialog's OK handler knows
     * which one to retry.
     */
    enum class CaptchaType {
        SMS,
        PWD,
    }
    var captchaType = CaptchaType.SMS

    override fun loadLayout() {
        setContentView(R.layout.activity_bind_mobile)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<EditText>(R.id.edit_phone).addTextChangedListener(inputWatcher)
        findViewById<EditText>(R.id.edit_pwd).addTextChangedListener(inputWatcher)
        findViewById<EditText>(R.id.edit_sec_code).addTextChangedListener(inputWatcher)

        // Hooks onSmsCoolDown to the shared Sms countdown so the SMS button label follows it.
        Sms.bindCoolingDown(this::onSmsCoolDown)

        // Runs when the captcha dialog is confirmed and retries the refused request, which sends
        // the captcha the user just entered.
        onCaptchaDialogOk = {
            when (captchaType) {
                CaptchaType.SMS -> {
                    getSms()
                }
                CaptchaType.PWD -> {
                    submit()
                }
            }
        }
    }

    override fun onUserLogin() {  }

    /**
     * Disables the button before any request, so repeated taps can't send duplicates. The number
     * is sent with a "86-" prefix ahead of the typed digits.
     */
    fun getSms(v: View? = null) {
        findViewById<TextView>(R.id.text_error).text = ""
        findViewById<Button>(R.id.button_sms).isEnabled = false
        val mobile = "86-" + findViewById<EditText>(R.id.edit_phone).text

        // A captcha is still pending for this same number and request type, so the dialog is shown
        // instead of calling the server. The button is re-enabled so the user can try again.
        if (needCaptcha && captchaMobile == mobile && captchaType == CaptchaType.SMS) {
            showCaptchaDlg()
            findViewById<Button>(R.id.button_sms).isEnabled = true
            return
        }

        // During a cooldown this returns with the button still disabled. onSmsCoolDown re-enables
        // it once the count reaches zero.
        if (Sms.coolDownTime > 0) {
            return
        }

        UserApiClient.getSms(this, mobile, 5, captcha).subscribe(object : ApiResponseObserver() {
            override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                when (apiResponse.code) {
                    ResponseObserver.SUCCESS -> {
                        // Only a successful send or a non-captcha error starts the countdown. A
                        // captcha failure does not.
                        Sms.startCoolDown(this@BindMobileActivity::onSmsCoolDown)
                        DoToast.showShortToast(R.string.get_sms_success)
                    }
                    // verification failed, the server asks for a captcha
                    ResponseObserver.CAPTCHA_WRONG -> {
                        val verifyFailed = ProtoUser.VerifyFailedResp.parseFrom(apiResponse.respProto)
                        needCaptcha = verifyFailed.needCaptcha
                        captchaMobile = mobile
                        captchaType = CaptchaType.SMS
                        showCaptchaDlg()
                        findViewById<Button>(R.id.button_sms).isEnabled = true
                    }
                    else -> {
                        findViewById<TextView>(R.id.text_error).text =
                                ResponseObserver.getCodeString(apiResponse.code)
                                        ?: apiResponse.message
                        // Other errors also start the countdown, so the SMS button stays disabled
                        // until it ends instead of being re-enabled here.
                        Sms.startCoolDown(this@BindMobileActivity::onSmsCoolDown)
                    }
                }
            }
        })
    }

    fun submit(v: View? = null) {
        findViewById<TextView>(R.id.text_error).text = ""
        findViewById<Button>(R.id.button_submit).isEnabled = false
        val mobile = "86-" + findViewById<EditText>(R.id.edit_phone).text

        if (needCaptcha && captchaMobile == mobile && captchaType == CaptchaType.PWD) {
            showCaptchaDlg()
            findViewById<Button>(R.id.button_submit).isEnabled = true
            return
        }

        // toInt throws NumberFormatException if the code field holds anything other than an
        // integer.
        UserApiClient.bindMobile(this, mobile, findViewById<EditText>(R.id.edit_sec_code).text.toString().toInt(), findViewById<EditText>(R.id.edit_pwd).text.toString(), captcha).subscribe(object : ApiResponseObserver() {
            override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                when (apiResponse.code) {
                    ResponseObserver.SUCCESS -> {
                        // Updates the cached user, saves it to disk, then closes the screen.
                        Data.user!!.setMobile(mobile)
                        Data.user!!.saveToDisk()
                        DoToast.showShortToast(R.string.change_success)
                        finish()
                    }
                    // verification failed, the server asks for a captcha
                    ResponseObserver.CAPTCHA_WRONG -> {
                        val verifyFailed = ProtoUser.VerifyFailedResp.parseFrom(apiResponse.respProto)
                        needCaptcha = verifyFailed.needCaptcha
                        captchaMobile = mobile
                        showCaptchaDlg()
                        // Set after the dialog is shown; this still works because the OK handler
                        // reads captchaType only when the user confirms.
                        captchaType = CaptchaType.PWD
                        findViewById<Button>(R.id.button_submit).isEnabled = true
                    }
                    else -> {
                        findViewById<TextView>(R.id.text_error).text =
                                ResponseObserver.getCodeString(apiResponse.code)
                                        ?: apiResponse.message
                        // Unlike getSms, a failed submit re-enables its button at once, with no
                        // countdown.
                        findViewById<Button>(R.id.button_submit).isEnabled = true
                    }
                }
            }
        })
    }

    /**
     * Called on each countdown tick and shows the seconds left. At zero it restores the label and
     * enables the button only when the phone field holds 11 characters.
     */
    fun onSmsCoolDown() {
        if (Sms.coolDownTime > 0) {
            findViewById<Button>(R.id.button_sms).text = Sms.coolDownTime.toString()
        } else {
            findViewById<Button>(R.id.button_sms).setText(R.string.get_sms_sec_code)
            findViewById<Button>(R.id.button_sms).isEnabled = findViewById<EditText>(R.id.edit_phone).length() == 11
        }
    }

    private val inputWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Submit needs an 11-character phone, a code of at least 4 characters and a password
            // of at least 6. For example, 11/4/6 enables it, while 11/3/6 does not.
            findViewById<Button>(R.id.button_submit).isEnabled =
                    findViewById<EditText>(R.id.edit_phone).length() == 11 &&
                            findViewById<EditText>(R.id.edit_sec_code).length() > 3 &&
                            findViewById<EditText>(R.id.edit_pwd).length() > 5

            findViewById<Button>(R.id.button_sms).isEnabled =
                    Sms.coolDownTime <= 0 &&
                            findViewById<EditText>(R.id.edit_phone).length() == 11
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }
}
