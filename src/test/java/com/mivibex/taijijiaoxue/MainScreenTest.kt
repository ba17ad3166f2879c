/*
 * Exercises MainActivity against the test server. The first test checks the resource list filled
 * by the first refresh, the banner rotating its pictures and titles, the menu rows, and the album
 * row that opens VideoActivity. The second checks how a saved user, the author role, logout and a
 * login broadcast change the name and the menu. create() only initializes Data and creates the
 * activity, so a test can check state before the looper runs and then drive the lifecycle itself.
 */
package com.mivibex.taijijiaoxue

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.youth.banner.Banner
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MainScreenTest : AppTest() {

    /** Creates the main screen; the list's answer can't arrive before the looper runs. */
    private fun create() = Data.initialize(app).let { Robolectric.buildActivity(MainActivity::class.java).create() }

    /**
     * A RecyclerView lays out no children until it is measured and laid out, so each call forces a
     * 720×2000 layout before rows are read.
     */
    private fun MainActivity.rows(id: Int) = findViewById<RecyclerView>(id).also { it.measure(0, 0); it.layout(0, 0, 720, 2000) }
    /**
     * Returns the intent the row click started, taken from the shadow; it is null if nothing was
     * started.
     */
    private fun MainActivity.click(list: Int, row: Int): Intent {
        rows(list).getChildAt(row).performClick()
        return shadowOf(this).nextStartedActivity
    }
    /**
     * Starts WebActivity with that intent and returns its EXTRA_URL, so the check runs on the URL
     * the page actually receives.
     */
    private fun opens(intent: Intent) =
        Robolectric.buildActivity(WebActivity::class.java, intent).setup().get().intent.getStringExtra(WebActivity.EXTRA_URL)!!
    /**
     * Lists the whole view tree, each parent before its children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())
    /**
     * single() fails unless exactly one TextView with a click listener shows that string.
     */
    private fun MainActivity.tapText(res: Int) =
        all(window.decorView).single { (it as? TextView)?.text == getString(res) && it.hasOnClickListeners() }.performClick()
    /**
     * Takes the banner's first child as its ImageView; the result is null until a bitmap drawable
     * is set.
     */
    private fun Banner.picture() = ((getChildAt(0) as ImageView).drawable as? BitmapDrawable)?.bitmap
    /**
     * A picture counts as loaded when a bitmap is present, differs from other and is already as
     * wide as the banner.
     */
    private fun Banner.loaded(other: Bitmap?) = picture().let { it != null && it != other && it.width == width }

    @Test
    fun listBannerDrawerAndAlbum() {
        val controller = create()
        val main = controller.get()
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        // Refreshing starts during creation, before the looper has delivered any answer.
        assertTrue(swipe.isRefreshing)
        controller.start().resume().visible()
        waitUntil { !swipe.isRefreshing }
        val titles = main.rows(R.id.list_res).let { l -> (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.text_title).text } }
        assertEquals(listOf("陈氏太极拳老架一路", "太极养生十三式"), titles)

        val banner = main.findViewById<Banner>(R.id.title_banner)
        waitUntil { banner.loaded(null) }
        val first = banner.picture()
        assertEquals("两仪四象寓天风", (banner.getChildAt(1) as TextView).text)
        // Advancing the main looper's clock by eight seconds must move the banner to its next
        // title; the next picture then has to load and differ from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals("太极陈氏演神衷", (banner.getChildAt(1) as TextView).text)
        waitUntil { banner.loaded(first) }
        assertFalse(banner.picture()!!.sameAs(first))

        assertEquals(app.getString(R.string.click_to_login), main.text(R.id.text_name))
        assertEquals(2, main.rows(R.id.list_menu).childCount)
        assertTrue(opens(main.click(R.id.list_menu, 0)).contains("/author/"))
        // Row 1 starts PaidActivity directly, while row 0 opens a web page whose URL contains
        // /author/.
        assertEquals(PaidActivity::class.java.name, main.click(R.id.list_menu, 1).component!!.className)
        main.tapText(R.string.setting)
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        assertEquals(VideoActivity::class.java.name, main.click(R.id.list_res, 0).component!!.className)
        // The clicked album is handed to the next screen through the static
        // VideoActivity.videoAlbum.
        assertEquals(1001L, VideoActivity.videoAlbum.uniqueId)

        // A pull must start a refresh that then finishes.
        swipe.pull()
        waitUntil { !swipe.isRefreshing }
    }

    @Test
    fun savedUserReloadedBillRowForAuthorsLoginAndLogout() {
        Data.initialize(app)
        register()
        Data.user!!.nickName = "旧名字" // the copy saved before; the server's has none
        val controller = create()
        val main = controller.get()
        // Before start, the name comes from the saved copy of the user.
        assertEquals("旧名字", main.text(R.id.text_name))
        controller.start().resume().visible()
        // After start, the reloaded user with an empty nickname replaces the saved copy, and the
        // name shows its toString().
        waitUntil { Data.user!!.nickName.isEmpty() && main.text(R.id.text_name) == Data.user.toString() }
        assertEquals(2, main.rows(R.id.list_menu).childCount)

        Data.user!!.role = User.ROLE_AUTHOR
        // The menu is rebuilt on restart, so the author role set in memory adds a third row whose
        // page URL contains /bill.
        repeat(2) { controller.pause().stop().restart().start().resume() }
        assertEquals(3, main.rows(R.id.list_menu).childCount)
        assertTrue(opens(main.click(R.id.list_menu, 2)).contains("/bill"))

        // Kept as a protobuf so the same user can be logged in again after logout.
        val user = Data.user!!.toProbuf()
        User.logout()
        waitUntil { main.text(R.id.text_name) == app.getString(R.string.click_to_login) }
        // After logout, a restart shows only the two basic rows again.
        controller.pause().stop().restart().start().resume()
        assertEquals(2, main.rows(R.id.list_menu).childCount)

        User.login(user)
        // The running screen also picks up a login announced through ACTION_USER_LOGIN.
        app.sendBroadcast(Intent(User.ACTION_USER_LOGIN))
        waitUntil { main.text(R.id.text_name) == Data.user.toString() }
    }
}
