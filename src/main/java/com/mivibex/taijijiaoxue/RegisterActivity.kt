/*
 * Registers an account with a phone number, an SMS code and a password. One text watcher turns the
 * SMS and register buttons on or off from the input lengths. Sms runs a cooldown and calls
 * onSmsCoolDown to relabel the SMS button. The server may require a captcha before it sends an
 * SMS, and the captcha dialog's OK retries getSms. A successful register logs the user in and
 * broadcasts the login action, and onUserLogin then closes the screen.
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
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.server.ApiResponseObserver
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.taijijiaoxue.server.UserApiClient
import com.mivibex.taijijiaoxue.util.Sms
import com.mivibex.utility.tool.DoToast
import com.mivibex.zixibox.protobuf.ProtoUser

class RegisterActivity : UserRelatedActivity() {

    override fun loadLayout() {
        setContentView(R.layout.activity_register)
    }

    override fun onUserLogin() {
        finish()
    }

    override fun onUserLogout() {

    }

    /**
     * Register needs an 11-character phone, a code of at least 4 characters and a password of at
     * least 6. SMS needs the 11-character phone and no running cooldown. For example, a phone of
     * length 10 keeps both buttons off.
     */
    private val inputWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            findViewById<Button>(R.id.button_register).isEnabled =
                (findViewById<EditText>(R.id.edit_phone).length() == 11)
                        && (findViewById<EditText>(R.id.edit_sec_code).length() > 3)
                        && (findViewById<EditText>(R.id.edit_pwd).length() > 5)
            findViewById<Button>(R.id.button_sms).isEnabled =
                Sms.coolDownTime <= 0 && (findViewById<EditText>(R.id.edit_phone).length() == 11)
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All three fields share this watcher, so any edit rechecks both buttons.
        findViewById<EditText>(R.id.edit_phone).addTextChangedListener(inputWatcher)
        findViewById<EditText>(R.id.edit_pwd).addTextChangedListener(inputWatcher)
        findViewById<EditText>(R.id.edit_sec_code).addTextChangedListener(
            inputWatcher
        )

        // Gives Sms the onSmsCoolDown tick callback for this screen.
        Sms.bindCoolingDown {
            onSmsCoolDown()
        }
        // When the captcha dialog is confirmed, the SMS request runs again.
        onCaptchaDialogOk = { getSms() }
    }

    @Suppress("UNUSED_PARAMETER")
    fun getSms(v: View? = null) {
        findViewById<TextView>(R.id.text_error).text = ""
        findViewById<Button>(R.id.button_sms).isEnabled = false
        // Numbers carry an 86- prefix, so an entry N is sent as 86-N.
        val userPhone = "86-${findViewById<EditText>(R.id.edit_phone).text}"
        // If the server asked for a captcha for this same number, the dialog is shown and the API
        // is not called.
        if (needCaptcha && (captchaMobile == userPhone)) {
            showCaptchaDlg()
            findViewById<Button>(R.id.button_sms).isEnabled = true
        } else {
            // A running cooldown blocks the request, and the button stays off until the cooldown
            // ends.
            if (Sms.coolDownTime > 0) {
                return
            }
            UserApiClient.getSms(
                this@RegisterActivity,
                userPhone,
                2,
                captcha
            ).subscribe(object : ApiResponseObserver(){
                override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                    when (apiResponse.code){
                        ResponseObserver.SUCCESS -> {
                            // Success starts the cooldown, which then ticks through onSmsCoolDown.
                            Sms.startCoolDown { onSmsCoolDown() }
                            DoToast.showShortToast(R.string.get_sms_success)
                        }
                        ResponseObserver.CAPTCHA_WRONG -> {
                            // The failure payload says whether a captcha is needed. The number is
                            // stored so the next getSms for it opens the dialog.
                            val resp =
                                ProtoUser.VerifyFailedResp.parseFrom(
                                    apiResponse.respProto
                                )
                            needCaptcha = resp.needCaptcha
                            captchaMobile = userPhone
                            showCaptchaDlg()
                            findViewById<Button>(R.id.button_sms).isEnabled =
                                true
                        }
                        else -> {
                            // Shows the known text for the code, or the server's message if there
                            // is none. The cooldown still starts, and its end turns the button
                            // back on.
                            findViewById<TextView>(R.id.text_error).text =
                                ResponseObserver.getCodeString(apiResponse.code)
                                    ?: apiResponse.message
                            Sms.startCoolDown { onSmsCoolDown() }
                        }
                    }
                }
            })
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun register(v: View? = null) {
        findViewById<TextView>(R.id.text_error).text = ""
        findViewById<Button>(R.id.button_register).isEnabled = false
        UserApiClient.register(
            this@RegisterActivity,
            "86-${findViewById<EditText>(R.id.edit_phone).text}",
            findViewById<EditText>(R.id.edit_sec_code).text.toString()
                .toInt(),
            findViewById<EditText>(R.id.edit_pwd).text.toString()
        ).subscribe(object : ApiResponseObserver() {
            override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                when (apiResponse.code) {
                    ResponseObserver.SUCCESS -> {
                        // On success the payload is the new user, who is logged in locally and
                        // announced by broadcast.
                        val user =
                            ProtoUser.User.parseFrom(apiResponse.respProto)
                        User.login(user)
                        DoToast.showShortToast(R.string.register_success)
                        sendBroadcast(Intent(User.ACTION_USER_LOGIN))
                    }
                    else -> {
                        // On failure the error is shown and the button is turned back on for
                        // another try.
                        findViewById<TextView>(R.id.text_error).text =
                            ResponseObserver.getCodeString(apiResponse.code)
                                ?: apiResponse.message
                        findViewById<Button>(R.id.button_register).isEnabled =
                            true
                    }
                }
            }
        })
    }

    /**
     * Runs on each cooldown tick. While time remains, the button shows the count left, such as 42.
     * At zero it gets its label back and is on only if the phone has 11 characters.
     */
    fun onSmsCoolDown() {
        if (Sms.coolDownTime > 0) {
            findViewById<Button>(R.id.button_sms).text =
                Sms.coolDownTime.toString()
        } else {
            findViewById<Button>(R.id.button_sms).setText(R.string.get_sms_sec_code)
            findViewById<Button>(R.id.button_sms).isEnabled =
                (findViewById<EditText>(R.id.edit_phone).length() == 11)
        }
    }
}
