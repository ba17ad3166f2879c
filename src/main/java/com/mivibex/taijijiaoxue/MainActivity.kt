/*
 * Home screen with a side drawer menu, a collapsing app bar carrying an auto-playing banner, and a
 * pull-to-refresh list of study resources. onCreate wires the adapters and listeners, then calls
 * refresh(), which refills the shared Data.resourceList that resAdapter displays. If a user is
 * already stored, reloadUserInfo fetches the profile, keeps the previous signature and either
 * reuses it or requests a new one before calling onUserLogin. onStart shows or hides the bill
 * entry based on the user's role, and the login/logout hooks update the name label and paid
 * resources.
 */
package com.mivibex.taijijiaoxue

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mivibex.taijijiaoxue.baseclass.UserRelatedActivity
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.StudyRes
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.data.VideoAlbum
import com.mivibex.taijijiaoxue.server.ApiResponseObserver
import com.mivibex.taijijiaoxue.server.AuthResponseObserver
import com.mivibex.taijijiaoxue.server.ResApiClient
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.taijijiaoxue.server.UserApiClient
import com.mivibex.taijijiaoxue.util.SettingList
import com.mivibex.taijijiaoxue.view.ActionBanner
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoString
import com.mivibex.utility.tool.DoTime
import com.mivibex.utility.tool.DoToast
import com.mivibex.utility.tool.DoUI
import com.mivibex.zixibox.protobuf.ProtoData
import com.mivibex.zixibox.protobuf.ProtoUser
import com.google.android.material.appbar.AppBarLayout

class MainActivity : UserRelatedActivity() {


    companion object {
        const val TAG = "MainActivity"
        /**
         * Holds the millisecond timestamp of the last successful signature refresh; written at the
         * end of the refreshSig callback and read in reloadUserInfo.
         */
        const val PREF_KEY_LAST_REFRESH_SIG_TIME = "com.mivibex.taijijiaoxue.MainActivity.PREF_KEY_LAST_REFRESH_SIG_TIME"
    }

    private lateinit var actionBanner: ActionBanner

    /**
     * Drawer menu entries, handed to MenuAdapter as its data; onStart adds or removes billItem
     * here and then notifies the adapter, and the click listener indexes this same list by
     * position.
     */
    private var menuItems: ArrayList<SettingList.SettingItem> = arrayListOf(
        SettingList.SettingItem(R.drawable.ic_author, R.string.teacher_introduction, "", ::onAuthorClick),
        SettingList.SettingItem(R.drawable.ic_paid, R.string.paid_res, "", ::onPaidClick)
    )

    /**
     * Kept as a single instance so the contains and remove calls in onStart match it by reference;
     * it is listed only for users whose role is at least User.ROLE_AUTHOR.
     */
    private var billItem: SettingList.SettingItem = SettingList.SettingItem (
        R.drawable.ic_bill, R.string.bill, "", ::onBillClick
    )

    /**
     * Declared inner so the constructor can pass the activity's menuItems list; each row binds the
     * item's icon and name.
     */
    inner class MenuAdapter(layoutResId: Int) : BaseQuickAdapter<SettingList.SettingItem, BaseViewHolder>(layoutResId, menuItems) {
        override fun convert(helper: BaseViewHolder, item: SettingList.SettingItem) {
            helper.setImageResource(R.id.image_icon, item.iconId)
                .setText(R.id.text_name, item.name)
        }
    }

    override fun loadLayout() {
        setContentView(R.layout.activity_main)
    }

    /**
     * Shows the user's string form in the drawer header and asks Data to update paid resources;
     * reached only after reloadUserInfo has settled the signature.
     */
    override fun onUserLogin() {
        findViewById<TextView>(R.id.text_name).text = Data.user.toString()
        Data.updatePaidRes()
    }

    /**
     * Paid resources are cleared first, then resAdapter is notified so the resource rows are bound
     * again.
     */
    override fun onUserLogout() {
        findViewById<TextView>(R.id.text_name).setText(R.string.click_to_login)
        Data.paidRes.clear()
        resAdapter.notifyDataSetChanged()
    }

    /**
     * Both web entries open WebActivity with a fixed page address passed in WebActivity.EXTRA_URL.
     */
    private fun onAuthorClick() {
        Intent(this, WebActivity::class.java).let {
            it.putExtra(WebActivity.EXTRA_URL, "https://app.example/v1/author/author-a/index.html")
            startActivity(it)
        }
    }

    private fun onPaidClick() {
        startActivity(Intent(this, PaidActivity::class.java))
    }

    private fun onBillClick() {
        Intent(this, WebActivity::class.java).let {
            it.putExtra(WebActivity.EXTRA_URL, "https://app.example/v1/bill.html")
            startActivity(it)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val menuAdapter = MenuAdapter(R.layout.item_main_menu)

        // action is nullable, so an entry without an action does nothing when tapped.
        menuAdapter.setOnItemClickListener { _, _, position ->
            menuItems[position].action?.invoke()
        }

        findViewById<RecyclerView>(R.id.list_menu).let {
            // Vertical scrolling is switched off for the menu list.
            it.layoutManager = object: LinearLayoutManager(this) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            it.adapter = menuAdapter
        }



        actionBanner = ActionBanner(findViewById(R.id.title_banner))

        findViewById<Toolbar>(R.id.toolbar).let {
            // The cast requires the toolbar's parent to supply FrameLayout.LayoutParams; the top
            // margin pushes the toolbar below the status bar.
            val params: FrameLayout.LayoutParams = it.layoutParams as FrameLayout.LayoutParams
            params.topMargin = DoUI.getStatusBarHeight()
        }

        findViewById<AppBarLayout>(R.id.app_bar).let {
            // The app bar takes 32% of the screen height, for example 640 px on a 2000 px tall
            // screen.
            it.layoutParams.height = (DoUI.screenHeight * 0.32).toInt()
        }

        // verticalOffset runs from 0 (expanded) to -totalScrollRange (collapsed), so offset is the
        // distance still left before full collapse.
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            val offset = verticalOffset + appBarLayout.totalScrollRange
            if (verticalOffset + appBarLayout.totalScrollRange < DoUI.dp2px(80F)) {
                // Within the last 80 dp the title fades in: at 3x density 80 dp is 240 px, so
                // offset 120 gives alpha 0.5 and offset 0 gives 1; the banner stops while nearly
                // collapsed and restarts otherwise.
                findViewById<TextView>(R.id.toolbar_title).alpha = 1 - offset / DoUI.dp2px(80F)
                actionBanner.banner.stopAutoPlay()
            } else {
                findViewById<TextView>(R.id.toolbar_title).alpha = 0F
                actionBanner.banner.startAutoPlay()
            }
        }

        findViewById<RecyclerView>(R.id.list_res).let {
            it.layoutManager = LinearLayoutManager(this)
        }

        // Positions index Data.resourceList; only a VideoAlbum opens a screen, handed over through
        // the static VideoActivity.videoAlbum before starting, and other resource types are
        // ignored.
        resAdapter.setOnItemClickListener { _, _, position ->
            when(val res = Data.resourceList[position]) {
                is VideoAlbum -> {
                    VideoActivity.videoAlbum = res
                    startActivity(Intent(this, VideoActivity::class.java))
                }
            }
        }

        resAdapter.animationEnable = true
        // refresh() clears and refills this same list and then only calls notifyDataSetChanged.
        resAdapter.setNewData(Data.resourceList)

        findViewById<RecyclerView>(R.id.list_res).let {
            it.adapter = resAdapter
        }

        // A stored user's name is shown at once, before the profile reload answers.
        if (Data.user != null) {
            findViewById<TextView>(R.id.text_name).text = Data.user!!.toString()
            reloadUserInfo()
        }

        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).setOnRefreshListener {
            refresh()
        }
        // Setting isRefreshing in code does not fire the refresh listener, so the spinner is shown
        // here and refresh() is called directly.
        findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = true
        refresh()
    }

        override fun onStart() {
            super.onStart()


            if (Data.user != null && Data.user!!.role >= User.ROLE_AUTHOR) {
                // The contains guard keeps repeated onStart calls from adding the bill entry
                // twice.
                if(!menuItems.contains(billItem)) {
                    menuItems.add(billItem)
                }
            }
            else {
                menuItems.remove(billItem)
            }

            findViewById<RecyclerView>(R.id.list_menu).adapter?.notifyDataSetChanged()
        }

    override fun onResume() {
        super.onResume()
        MyApp.isFirstRun = false
    }

    /**
     * Back first closes an open drawer and only leaves the screen when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }
        else {
            super.onBackPressed()
        }
    }

    private fun reloadUserInfo() {
        UserApiClient.getUserInfo(this).subscribe(object : AuthResponseObserver() {
            override fun onAuthResponse(apiResponse: ProtoUser.ApiResponse) {
                if (apiResponse.code == ResponseObserver.SUCCESS) {

                    // Read before Data.user is replaced; the default is an empty string when
                    // nothing was saved.
                    val preDeviceInfo = DoApp.sharedPref.getString(User.PREF_KEY_DEVICE_INFO, "")!!
                    val preUser = Data.user
                    // The profile is rebuilt from the response, so the previous signature and
                    // expiry are copied over; without a previous user they become an empty string
                    // and 0.
                    Data.user = User(ProtoUser.User.parseFrom(apiResponse.respProto))
                    Data.user!!.sig = preUser?.sig ?: ""
                    Data.user!!.sigExpire = if (preUser != null) preUser.sigExpire else 0
                    Data.user!!.saveToDisk()
                    findViewById<TextView>(R.id.text_name).text = Data.user.toString()

                    // Defaults to 0 when no refresh has been recorded, making the elapsed time
                    // equal to the current epoch milliseconds.
                    val lastRefreshSigTime = DoApp.sharedPref.getLong(PREF_KEY_LAST_REFRESH_SIG_TIME, 0)

                    // Reuse the stored signature unless the device changed or it was refreshed too long ago
                    if (preDeviceInfo == DoString.bytesToHex(ResponseObserver.deviceInfo.toByteArray()) && System.currentTimeMillis() - lastRefreshSigTime <= DoTime.MS_OF_DAY * 60) {
                        onUserLogin()
                        return
                    }
                    else {
                        // On a non-success code nothing is saved, onUserLogin is not called and
                        // the timestamp stays unchanged, so the next reload asks again.
                        UserApiClient.refreshSig(this@MainActivity).subscribe(object : AuthResponseObserver() {
                            override fun onAuthResponse(apiResponse: ProtoUser.ApiResponse) {
                                if (apiResponse.code == ResponseObserver.SUCCESS) {

                                    val resp = ProtoUser.RefreshSigResp.parseFrom(apiResponse.respProto)

                                    Data.user!!.sig = resp.sig
                                    Data.user!!.sigExpire = resp.sigExpire
                                    Data.user!!.saveToDisk()

                                    // The native side is given the new signature before
                                    // onUserLogin runs, and the timestamp is recorded last, only
                                    // after success.
                                    User.nativeLogin(Data.user!!.id, Data.user!!.sig!!)
                                    onUserLogin()
                                    DoApp.sharedPref.edit().putLong(PREF_KEY_LAST_REFRESH_SIG_TIME, System.currentTimeMillis()).apply()
                                }
                            }
                        })
                    }
                }
            }
        })
    }

    /**
     * Takes a View so it fits the click-handler shape; v is not used.
     */
    fun toggleDrawer(v: View) {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }
        else {
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }
    }

    fun showUserInfo(v: View) {
        startActivity(Intent(this, UserActivity::class.java))
    }

    fun setting(v: View) {
        startActivity(Intent(this, SettingActivity::class.java))
    }

    /**
     * Property initializers run at construction, so this adapter exists before onCreate and
     * onUserLogout use it; it starts without data.
     */
    private val resAdapter = ResAdapter(R.layout.item_res_list, null)


    private fun refresh() {
        // The author, type and category constants from MyApp select which list the server returns.
        ResApiClient.getResList(this@MainActivity, "", MyApp.AUTHOR_ID, MyApp.RES_TYPE, MyApp.RES_CATE, 0, -1)
            .subscribe(object : ApiResponseObserver() {
                override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                    if (apiResponse.code == ResponseObserver.SUCCESS) {
                        val resList = ProtoData.ResList.parseFrom(apiResponse.respProto)
                        Data.resourceList.clear()
                        for (res in resList.resourceList) {
                            // Each proto resource is wrapped through StudyRes.create, which
                            // supplies the subclasses, such as VideoAlbum, that the click listener
                            // checks for.
                            Data.resourceList.add(StudyRes.create(res))
                        }
                        resAdapter.notifyDataSetChanged()
                    }
                    else {
                        // The mapped code text is preferred, falling back to the server's message
                        // when no mapping exists.
                        DoToast.showLongToast(ResponseObserver.getCodeString(apiResponse.code) ?: apiResponse.message)
                    }
                    // The spinner is stopped whether the code was success or an error.
                    findViewById<SwipeRefreshLayout>(R.id.swipe_layout).isRefreshing = false
                }
            })
    }
}
