/*
 * Signs a user in either with a mobile number and password or through WeChat OAuth, then reacts
 * once a session exists. Password login sends the form to UserApiClient.login and, on
 * CAPTCHA_WRONG, goes through the inherited captcha dialog, whose OK handler calls login() again.
 * WeChat login sends a SendAuth request carrying a random state, checks that state in
 * onWechatResp, then exchanges the returned code through UserApiClient.loginByWechat. A WeChat id
 * with no account is kept in the companion field, so that a later successful login can open
 * UserActivity for binding. Both paths end with a login broadcast, and onUserLogin closes the
 * screen.
 */
package com.mivibex.taijijiaoxue

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.mivibex.taijijiaoxue.baseclass.UserRelatedActivity
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.server.ApiResponseObserver
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.taijijiaoxue.server.UserApiClient
import com.mivibex.taijijiaoxue.wxapi.WXEntryActivity
import com.mivibex.utility.tool.DoEncrypt
import com.mivibex.utility.tool.DoToast
import com.mivibex.zixibox.protobuf.ProtoUser
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

import java.security.SecureRandom

class LoginActivity : UserRelatedActivity() {
    companion object {
        /**
         * Static, so it outlives this activity instance: set when the server reports an unbound
         * WeChat id, and read in onUserLogin after any later login to decide whether to open
         * UserActivity.
         */
        var wechatIdToBind: String? = null
    }

    /**
     * Token of the latest WeChat request; a response is acted on only if its state equals this
     * value.
     */
    private var wechatState: String = ""
    /**
     * True from an accepted WeChat response until the server answers, so that onResume does not
     * reset the third-party area while that exchange is pending.
     */
    private var startWechatBinding =  false

    enum class ThirdState {
        IDLE,
        LOADING,
        BINDING
    }

    private val inputWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Enables login only for exactly 11 phone characters and at least 6 password
            // characters: 11 and 5 keeps the button disabled, 11 and 6 enables it. It runs after
            // each edit of either field, since onCreate attaches it to both.
            findViewById<Button>(R.id.button_login).isEnabled = findViewById<EditText>(R.id.edit_phone).length() == 11
                    && findViewById<EditText>(R.id.edit_pwd).length() > 5
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    override fun loadLayout() {
        setContentView(R.layout.activity_login)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<EditText>(R.id.edit_phone).addTextChangedListener(inputWatcher)
        findViewById<EditText>(R.id.edit_pwd).addTextChangedListener(inputWatcher)

        // Confirming the captcha dialog retries the password login with the current inputs.
        onCaptchaDialogOk = { login() }
    }

    override fun onResume() {
        super.onResume()

        if (!startWechatBinding) {
            switch3rdState(ThirdState.IDLE)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun loginByWechat(v: View) {
        findViewById<TextView>(R.id.text_error).text = ""

        if (!MyApp.wechatApi.isWXAppInstalled) {
            findViewById<TextView>(R.id.text_error).setText(R.string.wechat_not_install)
            return
        }

        switch3rdState(ThirdState.LOADING)

        // unpredictable state token, checked again in the auth response
        val randomBytes = ByteArray(16)
        SecureRandom().nextBytes(randomBytes)
        wechatState = DoEncrypt.md5(randomBytes)

        // send oauth request
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = wechatState
        WXEntryActivity.sendReq(req, this::onWechatResp)
    }

    private fun onWechatResp(wechatResp: BaseResp) {
        // Only auth responses are handled, which also makes the SendAuth.Resp cast below hold.
        if (wechatResp.type != ConstantsAPI.COMMAND_SENDAUTH) {
            return
        }

        val resp = wechatResp as SendAuth.Resp

        // This first pass only sets the error text; ERR_OK leaves the text empty, as cleared when
        // the request was sent.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {}
            BaseResp.ErrCode.ERR_USER_CANCEL -> findViewById<TextView>(R.id.text_error).setText(R.string.resp_code_4003)
            BaseResp.ErrCode.ERR_AUTH_DENIED -> findViewById<TextView>(R.id.text_error).setText(R.string.resp_code_4004)
            BaseResp.ErrCode.ERR_UNSUPPORT -> findViewById<TextView>(R.id.text_error).setText(R.string.resp_code_4005)
            else -> findViewById<TextView>(R.id.text_error).setText(R.string.resp_code_unknown)
        }

        when(resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // A mismatched state means the response does not answer this screen's latest
                // request, so its code is never sent to the server.
                if (wechatState == resp.state) {
                    startWechatBinding = true
                    loginByWechat(resp.code, false)
                } else {
                    switch3rdState(ThirdState.IDLE)
                }
            }

            else -> {
                switch3rdState(ThirdState.IDLE)
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun loginByWechat(wechatCode: String, obligatory: Boolean) {
        UserApiClient.loginByWechat(this, wechatCode).subscribe(object : ApiResponseObserver() {
            override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                when (apiResponse.code) {
                    ResponseObserver.SUCCESS -> {
                        val user = ProtoUser.User.parseFrom(apiResponse.respProto)
                        User.login(user)

                        DoToast.showShortToast(R.string.login_success)
                        sendBroadcast(Intent(User.ACTION_USER_LOGIN))
                    }

                    // USER_WECHAT_NOT_BIND carries the WeChat id that has no account yet. It is kept
                    // for binding once the user logs in.
                    ResponseObserver.USER_WECHAT_NOT_BIND -> {
                        switch3rdState(ThirdState.BINDING)

                        val resp = ProtoUser.LoginWechatNotExistResp.parseFrom(apiResponse.respProto)
                        LoginActivity.wechatIdToBind = resp.wechatId
                        AlertDialog.Builder(this@LoginActivity)
                            .setMessage(R.string.wechat_not_bind)
                            .setPositiveButton(R.string.ok, null)
                            .show()
                    }

                    else -> {
                        // Prefers the local text for a known code and falls back to the server's
                        // message when getCodeString yields null.
                        findViewById<TextView>(R.id.text_error).text = ResponseObserver.getCodeString(apiResponse.code) ?: apiResponse.message
                        switch3rdState(ThirdState.IDLE)
                    }
                }

                // Cleared after every outcome, so a later onResume can return the area to IDLE.
                startWechatBinding = false
            }
        })
    }

    @Suppress("UNUSED_PARAMETER")
    fun registerAccount(v: View) {
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    @Suppress("UNUSED_PARAMETER")
    fun resetPwd(v: View) {
        startActivity(Intent(this, ResetPwdActivity::class.java))
    }

    @Suppress("UNUSED_PARAMETER")
    fun login(v: View? = null) {
        findViewById<TextView>(R.id.text_error).text = ""
        findViewById<Button>(R.id.button_login).isEnabled = false

        // The number is sent with an 86- prefix, e.g. 12345678901 becomes 86-12345678901, and the
        // same string is compared with captchaMobile.
        val mobile = "86-" + findViewById<EditText>(R.id.edit_phone).text
        // When a captcha was demanded for this same number, the dialog is shown instead of sending
        // a request; the button is re-enabled because nothing is pending.
        if (needCaptcha && captchaMobile == mobile) {
            showCaptchaDlg()
            findViewById<Button>(R.id.button_login).isEnabled = true
            return
        }

        val password = findViewById<EditText>(R.id.edit_pwd).text.toString()

        UserApiClient.login(this, mobile, password, captcha).subscribe(object : ApiResponseObserver() {
            override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                when (apiResponse.code) {
                    ResponseObserver.SUCCESS -> {
                        val user = ProtoUser.User.parseFrom(apiResponse.respProto)
                        User.login(user)

                        DoToast.showShortToast(R.string.login_success)
                        sendBroadcast(Intent(User.ACTION_USER_LOGIN))
                    }

                    ResponseObserver.CAPTCHA_WRONG -> {
                        val resp = ProtoUser.VerifyFailedResp.parseFrom(apiResponse.respProto)
                        // Remembers whether a captcha is required and for which number, so the
                        // check above shows the dialog rather than sending a request for that
                        // number next time.
                        needCaptcha = resp.needCaptcha
                        captchaMobile = mobile
                        showCaptchaDlg()

                        findViewById<Button>(R.id.button_login).isEnabled = true
                    }

                    else -> {
                        findViewById<TextView>(R.id.text_error).text = ResponseObserver.getCodeString(apiResponse.code) ?: apiResponse.message
                        findViewById<Button>(R.id.button_login).isEnabled = true
                    }
                }
            }
        })
    }

    @Suppress("UNUSED_PARAMETER")
    fun switch3rdState(state: ThirdState) {
        findViewById<LinearLayout>(R.id.layout_3rd).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.text_3rd).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progress_3rd).visibility = View.INVISIBLE
    }

    override fun onUserLogin() {
        finish()

        // A WeChat id waiting to be bound sends the user on to UserActivity as this screen closes.
        if (wechatIdToBind != null) {
            startActivity(Intent(this, UserActivity::class.java))
        }
    }

    override fun onUserLogout() {
        // nothing to update on logout.
    }
}
