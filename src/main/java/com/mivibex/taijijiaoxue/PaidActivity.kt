/*
 * Shows the signed-in user's paid resources in a pull-to-refresh list. In onCreate a user gets a
 * list built on Data.paidRes and an immediate load through Data.updatePaidRes, while a guest is
 * sent to LoginActivity and this screen closes. Each pull also calls Data.updatePaidRes. When the
 * paid-resources-loaded broadcast arrives, the adapter is redrawn and the spinner stops. Logging
 * out closes the screen.
 */
package com.mivibex.taijijiaoxue

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mivibex.taijijiaoxue.baseclass.UserRelatedActivity
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.StudyRes
import com.mivibex.utility.tool.DoTime
import java.util.Date

class PaidActivity : UserRelatedActivity() {

    /**
     * Only the paid-resources action is handled here, and every other action goes to the base
     * class.
     */
    override fun onBroadcastReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Data.ACTION_PAID_RES_LOADED -> {
                (findViewById<RecyclerView>(R.id.list_view).adapter)?.apply {
                    notifyDataSetChanged()
                }
                // Ends the spinner, whether onCreate started it or a pull did.
                findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing =
                    false
            }
            else -> super.onBroadcastReceive(context, intent)
        }
    }

    /**
     * Binds each StudyRes to an item_paid_res row, with Data.paidRes given to the base adapter as
     * its list.
     */
    class ListAdapter :
        BaseQuickAdapter<StudyRes, BaseViewHolder>(
            R.layout.item_paid_res,
            Data.paidRes
        ) {

        /**
         * validTime goes to Date, which reads it as epoch milliseconds, and is shown with the
         * shared date-time format.
         */
        override fun convert(helper: BaseViewHolder, item: StudyRes) {
            helper.setText(R.id.text_title, item.title)
                .setText(
                    R.id.text_valid_time,
                    DoTime.DATETIME_FORMAT.format(Date(item.validTime))
                )
        }

    }

    /**
     * Without a user the paid list has no owner, so the screen closes.
     */
    override fun onUserLogout() {
        finish()
    }

    override fun onUserLogin() {

    }

    override fun loadLayout() {
        setContentView(R.layout.activity_paid_res)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The filter must be registered before the base class sets up the receiver
        broadcastFilters.add(Data.ACTION_PAID_RES_LOADED)
        super.onCreate(savedInstanceState)

        if (Data.user != null) {
            findViewById<RecyclerView>(R.id.list_view).apply {
                layoutManager = LinearLayoutManager(this@PaidActivity)
                adapter = ListAdapter()
            }
            findViewById<SwipeRefreshLayout>(R.id.swipe_layout).apply {
                setOnRefreshListener {
                    Data.updatePaidRes()
                }
                // The spinner is turned on by hand for the first load because setting isRefreshing
                // does not call the refresh listener.
                isRefreshing = true
                Data.updatePaidRes()
            }
        } else {
            // No user means the list is never built; the login screen opens instead and this one
            // closes.
            startActivity(Intent(this@PaidActivity, LoginActivity::class.java))
            finish()
        }
    }
}
