package com.mivibex.taijijiaoxue

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivibex.taijijiaoxue.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** What the account screens' tests share: reading screens and dialogs, and WeChat's answer. */
abstract class UserTestBase : AppTest() {
    fun str(id: Int): String = app.getString(id)

    fun Activity.enabled(id: Int) = findViewById<View>(id).isEnabled

    fun masked(mobile: String) = mobile.take(3) + "*****" + mobile.takeLast(3)

    fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    fun LoginActivity.login(mobile: String, password: String) {
        type(R.id.edit_phone, mobile)
        type(R.id.edit_pwd, password)
        tap(R.id.button_login)
    }

    /** Row i of UserActivity's list as it is drawn. */
    fun row(user: UserActivity, i: Int): View =
        user.findViewById<ListView>(R.id.list_setting).let { it.adapter.getView(i, null, it) }

    fun View.value() = findViewById<TextView>(R.id.text_value).text.toString()

    fun dialogShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Reads the captcha image (user/get_captcha) of the open captcha dialog, types it and confirms. */
    fun answerCaptcha(mobile: String) {
        val d = dialog()
        waitUntil { d.findViewById<ImageView>(R.id.image_captcha)!!.drawable is BitmapDrawable }
        d.findViewById<EditText>(R.id.edit_captcha)!!.setText(server.captcha("86-$mobile"))
        d.ok()
    }

    /** WeChat answering the last request it got with an authorisation code, through WXEntryActivity. */
    fun wechatAuthorises(code: String, state: String = SendAuth.Req(ShadowWXApi.requests.last()).state) =
        Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
            .onResp(SendAuth.Resp().also { it.errCode = 0; it.code = code; it.state = state })
}
