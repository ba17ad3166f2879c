/*
 * Drives the splash screen through its first-run guide dialog. Each of the dialog's two clickable
 * phrases must open a web page, and back or the neutral button must close the splash without
 * recording a first run. Accepting must load the saved login, copy a bundled asset and open the
 * main screen. Both tests start the splash from the launcher intent and find the dialog through
 * ShadowDialog. firstRun reads the stored first-run time, which stays 0 until the guide is
 * accepted.
 */
package com.mivibex.taijijiaoxue

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.utility.tool.DoApp
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class LaunchTest : AppTest() {
    /**
     * Read on each access, so it shows the value stored at that moment; 0 means the key is absent.
     */
    private val firstRun get() = DoApp.sharedPref.getLong(MyApp.PREF_KEY_FIRST_RUN_TIME, 0)

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /**
     * Collects every TextView under v, depth first, so the dialog's title and message can be found
     * without knowing its layout ids.
     */
    private fun texts(v: View): List<TextView> = if (v is ViewGroup)
        (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    @Test
    fun firstRunGuideLinksRejectAndBack() {
        var splash = splash()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val views = texts(dialog.window!!.decorView)
        assertTrue(views.any { it.text == app.getString(R.string.personal_info_guide_title) })
        val message = views.first { it.text is Spanned }
        val text = message.text as Spanned
        // The spans are found by the visible phrase, so changing that wording in the string
        // resource breaks the lookup; single() also fails if a phrase has no span or more than
        // one.
        for ((words, page) in listOf("《用户协议》" to "agreement", "《隐私政策》" to "privacy")) {
            val at = text.indexOf(words)
            text.getSpans(at, at + words.length, ClickableSpan::class.java).single().onClick(message)
            val web = next(splash, WebActivity::class.java)
            val url = web.intent.getStringExtra(WebActivity.EXTRA_URL)!!
            assertTrue(url, url.contains("/$page/"))
        }
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(splash.isFinishing)

        // Nothing was accepted, so a fresh splash shows the guide again; the neutral button must
        // close it with no first-run time stored and no next screen started.
        splash = splash()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil { splash.isFinishing }
        assertEquals(0L, firstRun)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun acceptLoadsSavedLoginAndAssetsThenLaterRunsSkipTheGuide() {
        // Registering first leaves a saved login; clearing the in-memory state then lets the
        // splash prove that it reloads that login from storage.
        Data.initialize(app)
        register()
        val id = Data.user!!.id
        Data.isInitialized = false // a new process
        Data.user = null

        val splash = splash()
        dialog().ok()
        next(splash, MainActivity::class.java)
        assertTrue(firstRun > 0)
        assertEquals(id, Data.user!!.id)
        val key = "4900ea8f0cd0d28f2566d55891be2c00aa52e542"
        // The bundled file under cpy/ must be copied byte for byte into Data.assetDir under the
        // same name.
        assertArrayEquals(app.assets.open("cpy/$key").readBytes(), File(Data.assetDir, key).readBytes())

        // The first run is now recorded, so a second splash must go straight to the main screen
        // without showing any further dialog.
        val shown = ShadowDialog.getShownDialogs().size
        next(splash(), MainActivity::class.java)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
