/*
 * Adds login and logout handling and a shared captcha dialog on top of BaseActivity. onCreate adds
 * the two user actions before BaseActivity builds its IntentFilter, and onBroadcastReceive passes
 * them to the abstract onUserLogin and onUserLogout. showCaptchaDlg builds the dialog once, clears
 * its input and fetches a fresh image for captchaMobile. Pressing OK stores the typed text in
 * captcha, clears needCaptcha and calls onCaptchaDialogOk, so the caller can send its request
 * again.
 */
package com.mivibex.taijijiaoxue.baseclass

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.mivibex.taijijiaoxue.R
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.taijijiaoxue.server.UserApiClient
import com.mivibex.utility.tool.DoToast
import com.mivibex.zixibox.protobuf.ProtoUser

abstract class UserRelatedActivity : BaseActivity() {
    /**
     * Assigned only when showCaptchaDlg inflates the dialog, so getCaptcha must not run before the
     * dialog has been shown once.
     */
    lateinit var captchaImageView: ImageView
    var captchaMobile = ""
    private lateinit var captchaEditText: EditText
    private var captchaDialog: AlertDialog? = null
    var captchaLoading = false
    var needCaptcha = false
    var captcha: String? = null
    var onCaptchaDialogOk: (() -> Unit)? = null

    /**
     * Blanks the image at once, but allows only one request at a time. captchaLoading is reset on
     * both success and failure, so a later call can try again. The unused View parameter matches a
     * click-handler signature.
     */
    fun getCaptcha(v: View? = null) {
        captchaImageView.setImageResource(android.R.color.transparent)
        if (!captchaLoading) {
            captchaLoading = true
            UserApiClient.getCaptcha(this, captchaMobile)
                .subscribe(object : ResponseObserver<Bitmap>() {
                    override fun success(data: Bitmap) {
                        captchaImageView.setImageBitmap(data)
                        captchaLoading = false
                    }

                    override fun failure(apiResponse: ProtoUser.ApiResponse) {
                        captchaLoading = false
                        DoToast.showShortToast(apiResponse.message)
                    }
                })
        }
    }

    fun showCaptchaDlg() {
        if (captchaDialog == null) {
            val view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_captcha, LinearLayout(this))
            captchaEditText = view.findViewById(R.id.edit_captcha)
            captchaImageView = view.findViewById(R.id.image_captcha)
            captchaDialog = AlertDialog.Builder(this).apply {
                setView(view)
                setPositiveButton(R.string.ok) { _, _ ->
                    captcha = captchaEditText.text.toString()
                    needCaptcha = false
                    onCaptchaDialogOk?.invoke()
                }
            }.create()
        }
        captchaEditText.setText(null)
        captchaDialog!!.show()
        getCaptcha()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These must be added before super.onCreate, because BaseActivity reads broadcastFilters
        // there to register the receiver.
        broadcastFilters.add(User.ACTION_USER_LOGIN)
        broadcastFilters.add(User.ACTION_USER_LOGOUT)
        super.onCreate(savedInstanceState)
    }

    override fun onBroadcastReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            User.ACTION_USER_LOGOUT -> onUserLogout()
            User.ACTION_USER_LOGIN -> {
                onUserLogin()
            }
        }
    }

    abstract fun onUserLogout()
    abstract fun onUserLogin()

}
