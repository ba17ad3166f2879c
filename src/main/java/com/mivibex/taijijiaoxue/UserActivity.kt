/*
 * Shows the signed-in user's account settings as a three-row list (phone number, password, WeChat
 * binding) and runs WeChat binding and unbinding. The phone and password rows only open other
 * screens. The WeChat row either starts a WeChat OAuth request through the SDK or asks to confirm
 * an unbind. An OAuth reply whose state matches this screen's random value goes to the server
 * through bindWechat, which handles success, an existing binding, and an optional forced bind. The
 * row's isLoading flag and startWechatBinding are shared by the callbacks and onResume, which
 * clears the spinner unless a bind request is in flight.
 */
package com.mivibex.taijijiaoxue

import android.content.Intent
import android.os.Bundle
import android.widget.ListView

import androidx.appcompat.app.AlertDialog

import com.mivibex.taijijiaoxue.baseclass.AuthoredActivity
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.server.AuthResponseObserver
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.taijijiaoxue.server.UserApiClient
import com.mivibex.taijijiaoxue.util.SettingList
import com.mivibex.taijijiaoxue.wxapi.WXEntryActivity
import com.mivibex.utility.tool.DoEncrypt
import com.mivibex.utility.tool.DoString
import com.mivibex.utility.tool.DoToast
import com.mivibex.zixibox.protobuf.ProtoUser.ApiResponse
import com.mivibex.zixibox.protobuf.ProtoUser.BindWechatResp
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

import java.security.SecureRandom

class UserActivity : AuthoredActivity() {
    private lateinit var settingList: SettingList
    /**
     * Built when the activity object is created, before onCreate runs. It shows the masked mobile
     * number, or the masked value of 0 when no user is stored yet. onStart overwrites the value.
     */
    private val mobileItem: SettingList.SettingItem = SettingList.SettingItem(
        R.string.phone_number,
        DoString.mosaicMobile(Data.user?.mobile ?: 0),
        this::onMobileItemClick
    )
    private val pwdItem: SettingList.SettingItem =
        SettingList.SettingItem(R.string.change_pwd, "", this::onPwdItemClick)
    /**
     * Its isLoading flag shows that a bind or unbind is running. Each finished request clears the
     * flag, except the other-user dialog, which clears it only on cancel or through the next
     * bindWechat reply.
     */
    internal val bindWechatItem: SettingList.SettingItem =
        SettingList.SettingItem(R.string.bind_wechat, "", this::onWechatItemClick)
    /**
     * Digest of 16 random bytes, sent as the OAuth state. onWechatResp compares the reply's state
     * against it to drop replies to any other request.
     */
    private var wechatState: String = ""
    /**
     * Set to true only when an accepted OAuth code is handed to bindWechat, and set back to false
     * when the server replies. onResume reads it.
     */
    internal var startWechatBinding = false

    override fun loadLayout() {
        setContentView(R.layout.activity_user)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no logged-in user the list is never built, so settingList stays uninitialized.
        if (Data.user == null) {
            return
        }
        val listView = findViewById<ListView>(R.id.list_setting)
        settingList = SettingList(listView)
        settingList.addItem(mobileItem)
        settingList.addItem(pwdItem)
        settingList.addItem(bindWechatItem)
        // An empty or blank stored WeChat id shows the nobind label. Otherwise the row shows the
        // unbind label.
        bindWechatItem.setValue(if (Data.user!!.wechat.isNullOrBlank()) R.string.nobind else R.string.unbind)
        // A WeChat id left by LoginActivity is bound directly, without an OAuth code. It is then
        // cleared so that a later onCreate does not bind it again.
        LoginActivity.wechatIdToBind?.let {
            bindWechatItem.isLoading = true
            bindWechat(null, it, false)
            LoginActivity.wechatIdToBind = null
        }
    }

    override fun onStart() {
        super.onStart()
        // Refreshed on every start, so a mobile number changed in Data.user while another screen
        // was in front shows on return.
        mobileItem.value = DoString.mosaicMobile(Data.user!!.mobile)
    }

    override fun onResume() {
        super.onResume()
        // Returning to the screen clears the spinner that invokeWechat set, unless an accepted
        // OAuth code is still being sent to the server.
        if (!startWechatBinding) {
            bindWechatItem.isLoading = false
        }
    }

    override fun onUserLogin() {

    }

    private fun onMobileItemClick() {
        startActivity(
            Intent(
                this@UserActivity,
                BindMobileActivity::class.java
            )
        )
    }

    private fun onPwdItemClick() {
        startActivity(
            Intent(
                this@UserActivity,
                ResetPwdActivity::class.java
            )
        )
    }

    private fun onWechatItemClick() {
        // A null or blank WeChat id means no binding, so a tap starts binding. Otherwise it asks
        // to confirm the unbind, naming the masked phone number.
        if (Data.user!!.wechat.isNullOrBlank()) {
            invokeWechat()
        } else {
            AlertDialog.Builder(this)
                .setTitle(R.string.unbind_wechat)
                .setMessage(
                    String.format(
                        getString(R.string.click_to_unbind_wechat),
                        DoString.mosaicMobile(Data.user!!.mobile)
                    )
                )
                .setPositiveButton(R.string.unbind_wechat) { _, _ ->
                    unbindWechat()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    private fun invokeWechat() {
        // The spinner is turned on before the install check, so the not-installed branch must turn
        // it off again.
        bindWechatItem.isLoading = true
        if (MyApp.wechatApi.isWXAppInstalled) {
            val nonce = ByteArray(16)
            SecureRandom().nextBytes(nonce)
            wechatState = DoEncrypt.md5(nonce)
            val req: SendAuth.Req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = wechatState
            // onWechatResp receives the SDK's reply to this request.
            WXEntryActivity.sendReq(req, this::onWechatResp)
        } else {
            DoToast.showShortToast(R.string.wechat_not_install)
            bindWechatItem.isLoading = false
        }
    }

    /**
     * Only auth replies are handled. Any other reply type leaves the spinner as it is.
     */
    private fun onWechatResp(wechatResp: BaseResp) {
        when (wechatResp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                val resp = wechatResp as SendAuth.Resp
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK ->
                        // Only accept the response that belongs to our own request
                        if (wechatState == resp.state) {
                            startWechatBinding = true
                            bindWechat(resp.code, null, false)
                        } else {
                            // A reply with a foreign state is dropped without a message.
                            bindWechatItem.isLoading = false
                        }
                    BaseResp.ErrCode.ERR_USER_CANCEL ->
                        DoToast.showShortToast(R.string.resp_code_4003)
                    BaseResp.ErrCode.ERR_AUTH_DENIED ->
                        DoToast.showShortToast(R.string.resp_code_4004)
                    BaseResp.ErrCode.ERR_UNSUPPORT ->
                        DoToast.showShortToast(R.string.resp_code_4005)
                    else ->
                        DoToast.showShortToast(R.string.resp_code_unknown)
                }
                // Each failure code has already shown its toast, so only the spinner is cleared
                // here. On ERR_OK the spinner is cleared in the state-mismatch branch or later by
                // bindWechat.
                if (resp.errCode != BaseResp.ErrCode.ERR_OK)
                    bindWechatItem.isLoading = false
            }
        }
    }

    /**
     * Sends either an OAuth code or a known WeChat id to the server. forceBind is true only when
     * the other-user dialog calls it again. The observer updates the row, the stored user and the
     * flags from the reply.
     */
    internal fun bindWechat(code : String?, wechatId: String?, forceBind: Boolean) {
        UserApiClient.bindWechat(this, code, wechatId, forceBind)
            .subscribe(object : AuthResponseObserver() {
                override fun onAuthResponse(apiResponse: ApiResponse) {
                    when (apiResponse.code) {
                        ResponseObserver.SUCCESS -> {
                            // The returned wechatId is stored on Data.user and written to disk, so
                            // a later tap on the row treats the account as bound.
                            val resp = BindWechatResp.parseFrom(apiResponse.respProto)
                            Data.user!!.apply {
                                wechat = resp.wechatId
                                saveToDisk()
                            }
                            DoToast.showShortToast(R.string.bind_success)
                            bindWechatItem.setValue(R.string.unbind)
                            bindWechatItem.isLoading = false
                        }
                        ResponseObserver.USER_WECHAT_ALREADY_BIND -> {
                            val resp = BindWechatResp.parseFrom(apiResponse.respProto)
                            // For this code the reply's bindInfo case decides the follow-up. Any
                            // other case falls back to the generic message.
                            when (resp.bindInfoCase) {
                                // The id is already bound to this account, so the code only
                                // informs the user.
                                BindWechatResp.BindInfoCase.CURRENT_BIND_WECHAT_ID -> {
                                    bindWechatItem.isLoading = false
                                    AlertDialog.Builder(this@UserActivity)
                                        .setMessage(R.string.already_bind_wechat)
                                        .setPositiveButton(R.string.ok, null)
                                        .show()
                                }
                                // Another user holds this WeChat id. The spinner stays on while
                                // the dialog is up. Force bind calls bindWechat again with the
                                // reply's wechatId. Cancel fires the cancel listener, which clears
                                // the spinner.
                                BindWechatResp.BindInfoCase.OTHER_BIND_USER -> {
                                    AlertDialog.Builder(this@UserActivity)
                                        .setMessage(
                                            String.format(
                                                getString(R.string.already_bind_other_user),
                                                resp.otherBindUser
                                            )
                                        )
                                        .setPositiveButton(
                                            R.string.force_bind
                                        ) { _, _ ->
                                            bindWechat(null, resp.wechatId, true)
                                        }
                                        .setNegativeButton(
                                            R.string.cancel
                                        ) { dialog, _ ->
                                            dialog.cancel()
                                        }
                                        .setOnCancelListener {
                                            bindWechatItem.isLoading = false
                                        }
                                        .show()
                                }
                                else -> {
                                    // The local text for the code is shown, or the server's
                                    // message when there is none.
                                    DoToast.showShortToast(
                                        ResponseObserver.getCodeString(apiResponse.code)
                                            ?: apiResponse.message
                                    )
                                    bindWechatItem.isLoading = false
                                }
                            }
                        }
                        else -> {
                            DoToast.showShortToast(
                                ResponseObserver.getCodeString(apiResponse.code)
                                    ?: apiResponse.message
                            )
                            bindWechatItem.isLoading = false
                        }
                    }
                    // Cleared after every reply, whatever its code.
                    startWechatBinding = false
                }
            })
    }

    private fun unbindWechat() {
        // Turned on for the request and turned off in the observer on both success and failure.
        bindWechatItem.isLoading = true
        UserApiClient.unbindWechat(this)
            .subscribe(object : AuthResponseObserver() {
                override fun onAuthResponse(apiResponse: ApiResponse) {
                    when (apiResponse.code) {
                        ResponseObserver.SUCCESS -> {
                            bindWechatItem.setValue(R.string.nobind)
                            Data.user!!.apply {
                                // An empty string makes isNullOrBlank true, so the next tap starts
                                // binding again.
                                wechat = ""
                                saveToDisk()
                            }
                            DoToast.showShortToast(R.string.unbind_success)
                        }
                        else -> {
                            DoToast.showShortToast(
                                ResponseObserver.getCodeString(apiResponse.code)
                                    ?: apiResponse.message
                            )
                        }
                    }
                    bindWechatItem.isLoading = false
                }
            })
    }
}
