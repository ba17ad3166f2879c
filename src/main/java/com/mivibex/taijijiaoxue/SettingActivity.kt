/*
 * Builds the settings screen as a list of labelled entries, each bound to one of this activity's
 * click handlers. onCreate adds five entries in a fixed order. Only when Data.user is set at that
 * moment does it also add a spacer and the logout entry. The login and logout callbacks afterwards
 * only flip that entry's visible flag. Three entries open WebActivity with an address extra, two
 * open their own activities, and logout ends the session and closes the screen.
 */
package com.mivibex.taijijiaoxue

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import com.mivibex.taijijiaoxue.baseclass.UserRelatedActivity
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.util.SettingList
import com.mivibex.utility.tool.DoToast

class SettingActivity : UserRelatedActivity() {
    private lateinit var settingList: SettingList

    /**
     * Each item pairs a string resource label with an empty second value and a bound reference to
     * a handler below. The references capture this activity, so the items belong to one instance.
     */
    private val logoutItem = SettingList.SettingItem(
        R.string.logout,
        "",
        this::onLogoutClick
    )
    private val aboutItem = SettingList.SettingItem(
        R.string.about,
        "",
        this::onAboutClick
    )
    private val helpItem = SettingList.SettingItem(
        R.string.help_feedback,
        "",
        this::onHelpClick
    )
    private val disclaimerItem = SettingList.SettingItem(
        R.string.disclaimer,
        "",
        this::onDisclaimerClick
    )
    private val agreementItem = SettingList.SettingItem(
        R.string.user_agreement,
        "",
        this::onAgreementClick
    )
    private val privacyItem = SettingList.SettingItem(
        R.string.privacy,
        "",
        this::onPrivacyClick
    )

    override fun loadLayout() {
        setContentView(R.layout.activity_setting)
    }

    /**
     * Changes only the flag on the existing item; whether the item is in the list at all was
     * decided once in onCreate.
     */
    override fun onUserLogout() {
        logoutItem.visible = false
    }

    override fun onUserLogin() {
        logoutItem.visible = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val listSetting = findViewById<ListView>(R.id.list_setting)
        settingList = SettingList(listSetting)
        settingList.addItem(disclaimerItem)
        settingList.addItem(agreementItem)
        settingList.addItem(helpItem)
        settingList.addItem(privacyItem)
        settingList.addItem(aboutItem)
        // Read only at creation, so a screen opened while signed out never gets the logout entry,
        // even if a login follows.
        if (Data.user != null) {
            settingList.addSpace()
            settingList.addItem(logoutItem)
        }
    }

    // 退出登录按钮
    private fun onLogoutClick() {
        // Logs out, confirms with a short toast, then closes this screen.
        User.logout()
        DoToast.showShortToastSafe(R.string.logout_success)
        finish()
    }

    // 关于按钮
    private fun onAboutClick() {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    // 帮助与反馈
    private fun onHelpClick() {
        // Replaces the activity's own intent property with the new one before launching it; the
        // agreement and privacy handlers follow the same pattern with their own address.
        intent = Intent(this, WebActivity::class.java)
        intent.putExtra(
            WebActivity.EXTRA_URL,
            "https://app.vendor.example/v1/help/index.html"
        )
        startActivity(intent)
    }

    // “免责申明”按钮按下
    private fun onDisclaimerClick() {
        startActivity(Intent(this, DisclaimerActivity::class.java))
    }

    // 用户协议
    private fun onAgreementClick() {
        intent = Intent(this, WebActivity::class.java)
        intent.putExtra(
            WebActivity.EXTRA_URL,
            "https://app.vendor.example/v1/policies/agreement/taiji.html"
        )
        startActivity(intent)
    }

    // 隐私政策
    private fun onPrivacyClick() {
        intent = Intent(this, WebActivity::class.java)
        intent.putExtra(
            WebActivity.EXTRA_URL,
            "https://app.vendor.example/v1/policies/privacy/taiji.html"
        )
        startActivity(intent)
    }
}
