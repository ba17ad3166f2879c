/*
 * Covers the album screen, reached through ShopTest's helpers with row 0 of the main list. The
 * tests check the mask and buy button before payment, and that a paid video asks for login and
 * then payment. Paid state and valid time are taken from the paid list, and a player error shows
 * as a tip. A video's play auth reads as null once it expires.
 */
package com.mivibex.taijijiaoxue

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivibex.aliyunvod.view.tipsview.ErrorView
import com.mivibex.aliyunvod.view.tipsview.TipsView
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.StudyRes
import com.mivibex.taijijiaoxue.data.VideoAlbum
import com.mivibex.zixibox.protobuf.ProtoData.Resource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class VideoTest : ShopTest() {
    @Test
    fun freeVideoPlaysAndPaidOneLeadsToLoginThenPayment() {
        // The first album lists four videos and nothing is bought yet.
        val album = openAlbum(launch(), 0)
        val mask = album.findViewById<View>(R.id.layout_video_mask)
        assertEquals(4, album.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertEquals(View.VISIBLE, mask.visibility)
        assertEquals("未购买", album.text(R.id.text_valid))
        assertTrue(album.findViewById<View>(R.id.button_buy).isEnabled)
        // Video 0 plays straight from the mask without a purchase, and the mask hides.
        album.onPlayClick(mask)
        waitUntil { album.player.isPlaying }
        assertEquals(View.GONE, mask.visibility)
        // A pull to refresh keeps the playing video shown.
        val swipe = album.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        swipe.pull()
        waitUntil { !swipe.isRefreshing }
        assertEquals(View.GONE, mask.visibility)

        // Row 1 is paid: without a user it starts LoginActivity; once signed in, it asks in a
        // dialog whose OK opens PaymentActivity with this album as the goods.
        album.play(1)
        assertEquals(LoginActivity::class.java.name, shadowOf(album).nextStartedActivity.component!!.className)
        register()
        album.play(1)
        dialog().ok()
        next(album, PaymentActivity::class.java)
        assertSame(VideoActivity.videoAlbum, PaymentActivity.goods)
    }

    @Test
    fun buyButtonFollowsPaidListAndPaidVideoPlays() {
        val main = launch()
        signIn()
        // 1001 is bought on the server before the album opens, so the app can learn it only from
        // the paid list.
        buy(1001)
        val album = openAlbum(main, 0)
        // A pay-success broadcast for a different resource, 1002, leaves this album unpaid.
        album.sendBroadcast(Intent(PaymentActivity.ACTION_PAY_SUCCESS).putExtra(PaymentActivity.EXTRA_RES_UNIQUE_ID, 1002L))
        shadowOf(album.mainLooper).idle()
        assertEquals("未购买", album.text(R.id.text_valid))
        // Reloading the paid list is what turns the album paid.
        Data.updatePaidRes()
        album.showsPaidAndPlays(1)
    }

    @Test
    fun aPlayerErrorShowsTheErrorTipAndItsMessage() {
        val album = openAlbum(launch(), 0)
        // An empty auth that has not yet expired reaches the player as it is, so playback fails
        // with the player's own toast instead of asking for a new auth.
        VideoActivity.videoAlbum.videoList[0].apply { auth = ""; authExpire = System.currentTimeMillis() + 60000 }
        album.onPlayClick(album.findViewById(R.id.layout_video_mask))
        waitUntil { ShadowToast.getTextOfLatestToast() == "vid or playAuth is empty" }
        val tips = (0 until album.player.childCount).map { album.player.getChildAt(it) }.single { it is TipsView }
        assertTrue((tips as TipsView).isErrorShow)
        assertFalse(album.player.isPlaying)
        // An error without a code puts the given text in the ErrorView's first child.
        tips.showErrorTipViewWithoutCode("网络不可用")
        val error = (0 until tips.childCount).map { tips.getChildAt(it) }.single { it is ErrorView } as ErrorView
        assertEquals("网络不可用", (error.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun paidAndValidTimeComeFromThePaidListAndAuthExpires() {
        // The album's own validTime 5 holds only until the paid list gets an entry with the same
        // uniqueId; then that entry's paid state and validTime 777 win.
        val album = StudyRes.create(Resource.newBuilder().setType(1).setUniqueId(1001).setValidTime(5).build())
        val other = StudyRes(Resource.newBuilder().setUniqueId(1002).build())
        assertFalse(album.isPaid)
        assertEquals(5, album.validTime)
        Data.paidRes.add(StudyRes(Resource.newBuilder().setUniqueId(1001).setValidTime(777).build()))
        assertTrue(album.isPaid)
        assertEquals(777, album.validTime)
        assertFalse(other.isPaid)

        // The auth reads back null until authExpire lies in the future.
        val video = VideoAlbum.Video().apply { auth = "a" }
        assertNull(video.auth)
        // An expiry further ahead than AUTH_TIMEOUT is still accepted.
        video.authExpire = System.currentTimeMillis() + VideoAlbum.AUTH_TIMEOUT + 1000
        assertEquals("a", video.auth)
        video.authExpire = System.currentTimeMillis() - 1 // expired: a new auth is asked for
        assertNull(video.auth)
    }
}
