/*
 * Covers the login screen: password login with its enabling rules, the captcha that follows
 * repeated wrong passwords, and WeChat login. An unbound WeChat id is kept until the next
 * successful login binds it. Both tests register an account through the base class, log out and
 * then open LoginActivity. State passes between steps through Data.user and the static
 * LoginActivity.wechatIdToBind.
 */
package com.mivibex.taijijiaoxue

import android.widget.LinearLayout
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : UserTestBase() {
    /**
     * The WeChat entry is taken as the first child of layout_3rd, so reordering that layout breaks
     * this helper.
     */
    private fun LoginActivity.tapWechat() = findViewById<LinearLayout>(R.id.layout_3rd).getChildAt(0).performClick()

    @Test
    fun logsInByPasswordWithCaptchaAfterThreeWrongOnes() {
        val main = launch()
        val mobile = register("secret1")
        User.logout()
        val login = open(LoginActivity::class.java)
        // The button stays disabled with a mobile one digit short or a five-character password,
        // and it enables once the full mobile and a six-character password are typed.
        login.type(R.id.edit_phone, mobile.dropLast(1))
        login.type(R.id.edit_pwd, "secret")
        assertFalse(login.enabled(R.id.button_login))
        login.type(R.id.edit_phone, mobile)
        login.type(R.id.edit_pwd, "secre")
        assertFalse(login.enabled(R.id.button_login))
        login.type(R.id.edit_pwd, "secret")
        assertTrue(login.enabled(R.id.button_login))

        // Three wrong passwords are each answered with the 4202 message; waiting for the button to
        // re-enable keeps the attempts from overlapping, and the fourth login then has to pass a
        // captcha dialog.
        repeat(3) {
            login.tap(R.id.button_login)
            waitUntil { login.enabled(R.id.button_login) }
            assertEquals(str(R.string.resp_code_4202), login.text(R.id.text_error))
        }
        login.login(mobile, "secret1")
        waitUntil { dialogShown() }
        answerCaptcha(mobile)
        waitUntil { Data.user != null }
        assertEquals(mobile.toLong(), Data.user!!.mobile)
        assertEquals(str(R.string.login_success), ShadowToast.getTextOfLatestToast())
        waitUntil { login.isFinishing && main.text(R.id.text_name) == Data.user.toString() }

        // A new process that reads stored data must find the same user, which shows the login was
        // persisted.
        newProcess()
        Data.initialize(app)
        assertEquals(mobile.toLong(), Data.user!!.mobile)
    }

    @Test
    fun wechatLoginKeepsAnUnboundIdToBindAfterTheNextLogin() {
        launch()
        val mobile = register("secret1")
        User.logout()
        val login = open(LoginActivity::class.java)
        login.tapWechat()
        assertEquals(str(R.string.wechat_not_install), login.text(R.id.text_error))

        ShadowWXApi.install()
        login.tapWechat()
        assertEquals("snsapi_userinfo", SendAuth.Req(ShadowWXApi.requests.single()).scope)
        // An answer carrying the state of another request is ignored, so no id is kept for
        // binding.
        wechatAuthorises("code-$mobile", "another request's state")
        assertNull(LoginActivity.wechatIdToBind)
        login.tapWechat()
        wechatAuthorises("code-$mobile")
        // A valid code for a WeChat account with no bound mobile keeps its id and shows the
        // not-bound dialog.
        waitUntil { LoginActivity.wechatIdToBind != null }
        val wechatId = LoginActivity.wechatIdToBind
        assertEquals(str(R.string.wechat_not_bind), dialog().message())

        // Logging in by password then binds the kept id and clears it; the user screen's third row
        // then offers unbind.
        login.login(mobile, "secret1")
        val user = next(login, UserActivity::class.java)
        waitUntil { Data.user?.wechat == wechatId }
        assertNull(LoginActivity.wechatIdToBind)
        assertEquals(str(R.string.unbind), row(user, 2).value())

        // With the binding stored, WeChat alone now logs the same mobile in.
        User.logout()
        val again = open(LoginActivity::class.java)
        again.tapWechat()
        wechatAuthorises("code-$mobile")
        waitUntil { Data.user != null }
        assertEquals(mobile.toLong(), Data.user!!.mobile)
    }
}
