/*
 * Drives UserActivity's WeChat row through the shadowed WeChat API. A tap on the row sends an auth
 * request, wechatAuthorises answers it through WXEntryActivity, and the binding shows up in
 * Data.user and in the row's value. ShadowWXApi.install makes WeChat count as installed for the
 * test.
 */
package com.mivibex.taijijiaoxue

import com.mivibex.taijijiaoxue.data.Data
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class UserScreenTest : UserTestBase() {
    /**
     * Row 2 is the WeChat row; the same code stands for the same WeChat account, which
     * aWechatBoundElsewhereAsksFirst relies on.
     */
    private fun bindByWechat(user: UserActivity, code: String) {
        row(user, 2).performClick()
        wechatAuthorises(code)
    }

    @Test
    fun showsTheMaskedPhoneAndBindsAndUnbindsWechat() {
        launch()
        ShadowWXApi.install()
        val mobile = register()
        val user = open(UserActivity::class.java)
        assertEquals(masked(mobile), row(user, 0).value())
        assertEquals(str(R.string.nobind), row(user, 2).value())
        bindByWechat(user, "code-$mobile")
        waitUntil { Data.user!!.wechat.isNotEmpty() }
        assertEquals(str(R.string.bind_success), ShadowToast.getTextOfLatestToast())
        assertEquals(str(R.string.unbind), row(user, 2).value())

        row(user, 2).performClick()
        assertEquals(str(R.string.click_to_unbind_wechat).format(masked(mobile)), dialog().message())
        dialog().ok()
        waitUntil { Data.user!!.wechat.isEmpty() }
        assertEquals(str(R.string.nobind), row(user, 2).value())
    }

    @Test
    fun aWechatBoundElsewhereAsksFirst() {
        launch()
        ShadowWXApi.install()
        val first = register()
        bindByWechat(open(UserActivity::class.java), "code-$first")
        waitUntil { Data.user!!.wechat.isNotEmpty() }

        // A second user tries the first user's WeChat; the dialog names the first user's masked
        // mobile, and OK binds it to the second user.
        register()
        bindByWechat(open(UserActivity::class.java), "code-$first")
        waitUntil { dialogShown() }
        assertEquals(str(R.string.already_bind_other_user).format(masked(first)), dialog().message())
        dialog().ok()
        waitUntil { Data.user!!.wechat.isNotEmpty() }

        // With a WeChat id waiting to be bound while this user already has one, opening the screen
        // shows the already-bound dialog.
        LoginActivity.wechatIdToBind = "wx_pending"
        open(UserActivity::class.java)
        waitUntil { dialogShown() && dialog().message() == str(R.string.already_bind_wechat) }
    }
}
