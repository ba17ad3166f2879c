package com.mivibex.taijijiaoxue

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import apiserver.ApiServer
import com.mivibex.taijijiaoxue.data.Data
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/**
 * Base of the app's tests: each test starts like a new process of the app, which talks to the API
 * server replacement on the port that MyApp's setting names. Helpers do what a user and Android do.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: ApiServer by lazy {
            ApiServer.start(URL(System.getProperty("com.mivibex.taijijiaoxue.API_PATH")).port)
        }
        private var mobiles = System.currentTimeMillis() % 100000000
    }

    @Before
    fun newProcess() {
        server
        Data.isInitialized = false
        Data.user = null
        Data.paidRes.clear()
        Data.isLoadingPaidRes = false
        MyApp.isFirstRun = false
        LoginActivity.wechatIdToBind = null
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Runs the main looper until the condition holds, while the network threads work. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A mobile number no test has used. */
    fun newMobile() = "139" + (++mobiles % 100000000).toString().padStart(8, '0')

    /** Starts the activity that `from` started last, as Android would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        waitUntil { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        check(intent!!.component!!.className == cls.name) { "started ${intent!!.component}" }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Opens the app from its launcher entry, accepts the first-run dialog, and waits for the main screen. */
    fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        return next(splash, MainActivity::class.java)
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.tap(id: Int) = findViewById<Button>(id).performClick()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.ok() = getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** A pull: the spinner shows, and the listener is called as when it settles (Robolectric draws no frames). */
    fun SwipeRefreshLayout.pull() {
        isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Registers a new user through RegisterActivity and returns its mobile number. */
    fun register(password: String = "secret1"): String {
        val mobile = newMobile()
        Robolectric.buildActivity(RegisterActivity::class.java).setup().get().apply {
            type(R.id.edit_phone, mobile)
            type(R.id.edit_pwd, password)
            tap(R.id.button_sms)
            waitUntil { server.smsCode("86-$mobile", 2) != null }
            type(R.id.edit_sec_code, server.smsCode("86-$mobile", 2))
            tap(R.id.button_register)
        }
        waitUntil { Data.user != null }
        return mobile
    }
}
