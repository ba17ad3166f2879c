package com.mivibex.taijijiaoxue

import android.os.SystemClock
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

class SettingsTest : AppTest() {

    private fun settings() = Data.initialize(app).let { Robolectric.buildActivity(SettingActivity::class.java).setup().get() }

    /**
     * Reads one TextView from each laid-out row.
     */
    private fun ListView.names(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun AboutActivity.copyright() = findViewById<TextView>(R.id.text_copyright).text.toString()

    @Test
    fun rowsOpenPagesDisclaimerAndAbout() {
        val settings = settings()
        val list = settings.findViewById<ListView>(R.id.list_setting)
        assertEquals(listOf(R.string.disclaimer, R.string.user_agreement, R.string.help_feedback, R.string.privacy,
            R.string.about).map(app::getString), list.names(R.id.text_name))
        // Rows 1 to 3 open WebActivity with a page path in the URL.
        for ((row, page) in listOf(1 to "/agreement/", 2 to "/help/", 3 to "/privacy/")) {
            list.getChildAt(row).performClick()
            val url = next(settings, WebActivity::class.java).intent.getStringExtra(WebActivity.EXTRA_URL)!!
            assertTrue(url, url.contains(page))
        }
        list.getChildAt(0).performClick()
        val disclaimer = next(settings, DisclaimerActivity::class.java)
        assertEquals(app.getString(R.string.disclaimer_content),
            disclaimer.findViewById<TextView>(R.id.text_disclaimer_content).text.toString())

        list.getChildAt(4).performClick()
        val about = next(settings, AboutActivity::class.java)
        assertEquals("1.9.2", about.findViewById<TextView>(R.id.text_version).text)
        assertEquals(app.getString(R.string.copyright, 2017), about.copyright()) // the host's clock reads 1970
        val rows = about.findViewById<ListView>(R.id.list_about)
        assertEquals(listOf(R.string.update_version, R.string.give_us_rate).map(app::getString), rows.names(R.id.text_title))
        rows.performItemClick(rows.getChildAt(1), 1, 0)
        assertEquals("market://details?id=${app.packageName}", shadowOf(about).nextStartedActivity.dataString)
        val arrow = rows.adapter.getView(1, null, rows).findViewById<ImageView>(R.id.image_arrow)
        assertEquals(R.drawable.emotion_smile, shadowOf(arrow.drawable).createdFromResId)

        // Moving the Android clock to the host's time makes a new about page show the current
        // year.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        assertEquals(app.getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR)),
            Robolectric.buildActivity(AboutActivity::class.java).setup().get().copyright())
    }

    @Test
    fun logoutRowWhileSignedIn() {
        Data.initialize(app)
        register()
        val settings = settings()
        val list = settings.findViewById<ListView>(R.id.list_setting)
        // While signed in, logout is the last row; clicking it clears the user, finishes the
        // screen, broadcasts ACTION_USER_LOGOUT and then toasts success.
        assertEquals(app.getString(R.string.logout), list.names(R.id.text_name).last())
        list.getChildAt(list.childCount - 1).performClick()
        assertNull(Data.user)
        assertTrue(settings.isFinishing)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == User.ACTION_USER_LOGOUT })
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.logout_success) }
    }
}
