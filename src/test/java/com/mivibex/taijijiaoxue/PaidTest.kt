/*
 * Checks the paid-resource screen. It sends a signed-out user to login, lists bought albums with
 * their valid-until date, and grows on pull-to-refresh. In a new process it shows the cached list
 * before the server answers, and it closes on logout. openPaid reaches the screen through the
 * second row of the main menu.
 */
package com.mivibex.taijijiaoxue

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.utility.tool.DoCache
import com.mivibex.utility.tool.DoTime
import com.mivibex.zixibox.protobuf.ProtoData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date

class PaidTest : ShopTest() {
    private fun openPaid(main: MainActivity): PaidActivity {
        main.findViewById<RecyclerView>(R.id.list_menu).row(1).performClick()
        return next(main, PaidActivity::class.java)
    }

    @Test
    fun paidListLoadsRefreshesAndClosesOnLogout() {
        val main = launch()
        val signedOut = openPaid(main)
        // While signed out, the screen finishes at once and starts LoginActivity.
        assertTrue(signedOut.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)
        signIn()
        buy(1001)

        val paid = openPaid(main)
        val list = paid.findViewById<RecyclerView>(R.id.list_view)
        val swipe = paid.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        waitUntil { !swipe.isRefreshing }
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.row(0)
        assertEquals("陈氏太极拳老架一路", row.findViewById<TextView>(R.id.text_title).text)
        // A purchase lasts 365 days, so the row must begin with the date 365 × MS_OF_DAY from now,
        // formatted with DoTime.DATE_FORMAT.
        val until = DoTime.DATE_FORMAT.format(Date(System.currentTimeMillis() + 365 * DoTime.MS_OF_DAY))
        assertTrue(row.findViewById<TextView>(R.id.text_valid_time).text.startsWith(until))

        buy(1002)
        swipe.pull()
        waitUntil { list.adapter!!.itemCount == 2 && !swipe.isRefreshing }

        // a new process shows the cached list until the server answers
        val key = "paid_res" + Data.user!!.id
        // The cache can be written after the list updates, so the test waits until the cached
        // bytes hold both albums.
        waitUntil { DoCache.getInstance().getBytes(key)?.let { ProtoData.ResList.parseFrom(it).resourceCount } == 2 }
        // Clearing the in-memory list leaves only the cache for the next screen to show.
        Data.paidRes.clear()
        buy(1003)
        val again = synchronized(server) { // the server answers once the screen is up
            Robolectric.buildActivity(PaidActivity::class.java).setup().get()
        }
        val list2 = again.findViewById<RecyclerView>(R.id.list_view)
        // The cache gives two rows first, and a third appears once the server answers with album
        // 1003.
        assertEquals(2, list2.adapter!!.itemCount)
        waitUntil { list2.adapter!!.itemCount == 3 }

        User.logout()
        // Idling the main looper delivers the logout, so both open screens finish.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(paid.isFinishing && again.isFinishing)
    }
}
