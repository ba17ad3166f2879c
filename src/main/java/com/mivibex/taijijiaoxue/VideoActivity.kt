/*
 * Shows one video album in an embedded Aliyun VOD player, with its episode list and purchase
 * state. The album is handed in through the static companion field, which must be set before the
 * activity starts. onCreate sets up the player and the list, then refresh loads the episodes from
 * the server. Tapping an episode calls playVideo, which checks free or paid status, fetches a play
 * auth when the episode has none, and then calls itself again to pass a VidAuth to the player.
 * Payment broadcasts update the buy button, and lifecycle callbacks forward to the player and
 * reapply the portrait or landscape layout.
 */
package com.mivibex.taijijiaoxue

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.aliyun.player.IPlayer
import com.aliyun.player.source.VidAuth
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mivibex.aliyunvod.AliyunVodPlayerView
import com.mivibex.aliyunvod.utils.ScreenUtils
import com.mivibex.aliyunvod.view.gesturedialog.BrightnessDialog
import com.mivibex.taijijiaoxue.baseclass.UserRelatedActivity
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.VideoAlbum
import com.mivibex.taijijiaoxue.server.ApiResponseObserver
import com.mivibex.taijijiaoxue.server.ResApiClient
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.utility.tool.DoTime
import com.mivibex.utility.tool.DoToast
import com.mivibex.zixibox.protobuf.ProtoData
import com.mivibex.zixibox.protobuf.ProtoUser
import kotlinx.android.synthetic.main.activity_video.*
import java.io.File
import java.util.Date

/**
 * 视频界面
 */
class VideoActivity : UserRelatedActivity() {

    companion object {
        /**
         * Shared album that onCreate, the adapter constructor and every handler read; it must be
         * assigned before this activity is created, or the first read throws
         * UninitializedPropertyAccessException.
         */
        lateinit var videoAlbum: VideoAlbum
    }

    override fun onBroadcastReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            PaymentActivity.ACTION_PAY_SUCCESS -> {   // 支付成功，更新购买状态
                // getLongExtra falls back to -1 when the extra is absent, so only a success
                // broadcast carrying this album's uniqueId updates it.
                if (videoAlbum.uniqueId == intent?.getLongExtra(PaymentActivity.EXTRA_RES_UNIQUE_ID, -1)) {
                    // A limited album expires at now + duration, e.g. duration 86400000 gives one
                    // day from now; otherwise -1, which updateBuyButton shows as empty validity
                    // text.
                    videoAlbum.validTime = if (videoAlbum.duration > 0) System.currentTimeMillis() + videoAlbum.duration else -1
                    // Adds to Data.paidRes only while isPaid still reports false, so an album
                    // already counted as paid is not added again.
                    if (!videoAlbum.isPaid) {
                        Data.paidRes.add(videoAlbum)
                    }
                    updateBuyButton()
                }
            }
            Data.ACTION_PAID_RES_LOADED -> {
                updateBuyButton()
            }
            else -> super.onBroadcastReceive(context, intent)
        }
    }

    /**
     * True until the first successful non-empty load; only that load selects episode 0 and shows
     * the mask.
     */
    var firstRefresh = true
    /**
     * -1 means no selection; playVideo and showMask ignore negative values, and the adapter
     * compares positions against it to mark the playing row.
     */
    var selectedIndex = -1

    override fun loadLayout() {
        setContentView(R.layout.activity_video)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both actions are added before super.onCreate runs, so the filter list already holds them
        // during base setup.
        broadcastFilters.add(PaymentActivity.ACTION_PAY_SUCCESS)
        broadcastFilters.add(Data.ACTION_PAID_RES_LOADED)

        super.onCreate(savedInstanceState)

        text_title.text = videoAlbum.title
        text_author.text = videoAlbum.author.nickName

        val config = video_view.playerConfig
        // The config is read, changed and written back with setPlayerConfig.
        config.mMaxBufferDuration = Int.MAX_VALUE
        video_view.setPlayerConfig(config)
        video_view.keepScreenOn = true

        // Playback cache lives under cacheDir/temp; the last two arguments are Int.MAX_VALUE and
        // 10240 (1024 * 10).
        video_view.setPlayingCache(true, cacheDir.absolutePath + File.separator + "temp", Int.MAX_VALUE, 1024 * 10)
        video_view.setTheme(AliyunVodPlayerView.Theme.Blue)
        video_view.setAutoPlay(true)
        video_view.setOnCompletionListener(IPlayer.OnCompletionListener{
            // When playback ends the mask and the selected cover come back, so the play button in
            // the mask (onPlayClick) restarts it.
            showMask(true)
        })
        video_view.setOnAuthExpiredErrorListener(AliyunVodPlayerView.OnAuthExpiredErrorListener{
            DoToast.showShortToast(R.string.network_timeout)
        })
        video_view.setOnErrorListener(IPlayer.OnErrorListener{
            DoToast.showShortToast(it.msg)
        })
        // Starts the player from the activity's current brightness; the gesture callback below
        // then updates both window and player so the two stay in step.
        video_view.setScreenBrightness(BrightnessDialog.getActivityBrightness(this))
        video_view.setOnScreenBrightness(AliyunVodPlayerView.OnScreenBrightnessListener {
            setWindowBrightness(it)
            video_view.setScreenBrightness(it)
        })

        recycler_view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler_view.setLayoutManager(LinearLayoutManager(this))

        val adapter = VideoAdapter(R.layout.item_video_list)
        adapter.setOnItemClickListener { adapter, view, position ->
            if (selectedIndex != position || !video_view.isPlaying) {
                playVideo(position)
                adapter.notifyDataSetChanged()
            }
        }
        recycler_view.adapter = adapter

        swipe_layout.setOnRefreshListener {
            refresh()
        }
        // Shows the spinner for the initial load; refresh clears it when the response arrives.
        swipe_layout.isRefreshing = true
        firstRefresh = true
        refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        video_view.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        video_view.pause()
    }

    override fun onResume() {
        super.onResume()
        // Layout mode is reapplied before the player resumes, since orientation may have changed
        // while paused.
        updatePlayerViewMode()
        video_view.onResume()
    }

    override fun onStart() {
        super.onStart()
        updateBuyButton()
    }

    override fun onStop() {
        super.onStop()
        video_view.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updatePlayerViewMode()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        updatePlayerViewMode()
    }

    override fun onUserLogin() {
    }

    override fun onUserLogout() {
    }

    private fun refresh() {
        ResApiClient.getVideo(this, "", videoAlbum.id, 0, -1)
                .subscribe(object : ApiResponseObserver() {
                    override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                        when (apiResponse.code) {
                            ResponseObserver.SUCCESS -> {
                                val list = ProtoData.VideoList.parseFrom(apiResponse.respProto)
                                // The list is cleared and refilled in place rather than replaced,
                                // because the adapter was built over this same list object.
                                videoAlbum.videoList.clear()
                                list.videoList.forEach { videoAlbum.videoList.add(VideoAlbum.Video(it)) }
                                recycler_view.adapter?.notifyDataSetChanged()
                                // On first load the first video is selected and its cover is shown
                                // in the mask. Playback waits for a click. A later pull to refresh
                                // keeps the selection and what is playing.
                                if (firstRefresh && videoAlbum.videoList.size > 0) {
                                    firstRefresh = false
                                    selectedIndex = 0
                                    showMask(true)
                                }
                            }
                            else -> DoToast.showLongToast(ResponseObserver.getCodeString(apiResponse.code)
                                    ?: apiResponse.message)
                        }
                        // Runs for success and error codes alike, so the spinner stops either way.
                        swipe_layout.isRefreshing = false
                    }
                })
    }

    private fun updateBuyButton() {
        if (videoAlbum.isPaid) {
            button_buy.isEnabled = false
            button_buy.setText(R.string.paid)
            // validTime <= 0 means no expiry, e.g. the -1 set after paying for an album with no
            // duration.
            if (videoAlbum.validTime <= 0) {
                text_valid.text = ""
            } else {
                text_valid.text = String.format(getString(R.string.valid_until), DoTime.DATE_FORMAT.format(Date(videoAlbum.validTime)))
            }
        } else {
            button_buy.isEnabled = true
            button_buy.setText(R.string.buy)
            text_valid.setText(R.string.not_paid)
        }
    }

    /**
     * With nothing selected (selectedIndex -1) playVideo returns at once.
     */
    fun onPlayClick(v: View) {
        playVideo(selectedIndex)
    }

    /**
     * v defaults to null so playVideo can call this directly when a paid episode is tapped.
     */
    fun buyRes(v: View? = null) {
        if (Data.user == null) {   // 未登录
            startActivity(Intent(this, LoginActivity::class.java))
        } else if (videoAlbum.isPaid) {   // 已购买，刷新按钮状态
            updateBuyButton()
        } else {   // 已登录 新资源购买
            AlertDialog.Builder(this)
                    .setTitle(R.string.disclaimer)
                    .setMessage(R.string.disclaimer_content)
                    .setNegativeButton(R.string.reject, null)
                    .setPositiveButton(R.string.accept) { _, _ ->
                        PaymentActivity.goods = videoAlbum
                        startActivity(Intent(this, PaymentActivity::class.java))
                    }
                    .show()
        }
    }

    private fun playVideo(index: Int) {
        // Negative index means no selection; a non-negative index must be within videoList.
        if (index < 0) return
        val video = videoAlbum.videoList[index]
        // A paid episode of an unpaid album goes to buyRes instead, leaving the current selection
        // unchanged.
        if (!video.isFree && !videoAlbum.isPaid) {
            buyRes()
            return
        }
        // Selection is set before any auth request, so the callback below plays whatever
        // selectedIndex holds when the response arrives, which may be a later tap.
        selectedIndex = index

        showMask(false)

        // An auth already stored on the episode is reused without another request.
        if (video.auth != null) {
            val vidAuth = VidAuth()
            vidAuth.setVid(video.vid)
            vidAuth.setPlayAuth(video.auth)
            // Requests SD quality, with true passed as the second argument.
            vidAuth.setQuality("SD", true)
            video_view.setAuthInfo(vidAuth)
        } else {
            // Time is taken before the request, so expiry counts from sending: sent at 1000000
            // with authTimeout 3600000 gives authExpire 4600000, in the same units.
            val requestTime = System.currentTimeMillis()
            ResApiClient.getVideoAuth(this, video)
                    .subscribe(object : ApiResponseObserver() {
                        override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                            when (apiResponse.code) {
                                ResponseObserver.SUCCESS -> {
                                    val resp = ProtoData.GetVideoAuthResp.parseFrom(apiResponse.respProto)
                                    video.auth = resp.auth
                                    video.authExpire = requestTime + resp.authTimeout
                                    // Once the auth is stored, calling playVideo again takes the
                                    // first branch and passes it to the player.
                                    if (video.auth == null) DoToast.showLongToast(R.string.loading_failure)
                                    else playVideo(selectedIndex)
                                }
                                else -> DoToast.showLongToast(ResponseObserver.getCodeString(apiResponse.code)
                                        ?: apiResponse.message)
                            }
                        }
                    })
        }
    }

    fun showMask(isShow: Boolean) {
        if (isShow) {
            layout_video_mask.visibility = View.VISIBLE
            // Bounds check stops a cover load when nothing is selected or the list is still empty.
            if (selectedIndex >= 0 && videoAlbum.videoList.size > selectedIndex) {
                Glide.with(this).load(videoAlbum.videoList[selectedIndex].cover).thumbnail(0.1f).into(image_cover)
            }
        } else {
            layout_video_mask.visibility = View.GONE
        }
    }

    private fun updatePlayerViewMode() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            // 显示状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            video_view.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

            val params = video_view.layoutParams as ConstraintLayout.LayoutParams
            // Portrait keeps a 16:9 box: screen width 1080 gives 1080 * 9 / 16 = 607.5, truncated
            // to 607.
            params.height = (ScreenUtils.getWidth(this).toFloat() * 9f / 16).toInt()
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            if (!isStrangePhone) {
                // Landscape goes full screen and hides navigation with sticky immersive mode,
                // except on the devices matched by isStrangePhone, which only get the size change
                // below.
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                video_view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            val params = video_view.layoutParams as ConstraintLayout.LayoutParams
            // Landscape lets the player fill the parent in both directions.
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * 这些机型横屏时不设置全屏标志
     */
    val isStrangePhone: Boolean
        get() = (Build.DEVICE.equals("mx5", ignoreCase = true) || Build.DEVICE.equals("Redmi Note2", ignoreCase = true)
                || Build.DEVICE.equals("Z00A_1", ignoreCase = true) || Build.DEVICE.equals("hwH60-L02", ignoreCase = true)
                || Build.DEVICE.equals("hermes", ignoreCase = true)
                || Build.DEVICE.equals("V4", ignoreCase = true) && Build.MANUFACTURER.equals("Meitu", ignoreCase = true)
                || Build.DEVICE.equals("m1metal", ignoreCase = true) && Build.MANUFACTURER.equals("Meizu", ignoreCase = true))


    /**
     * 视频适配器
     */
    inner class VideoAdapter(@LayoutRes layoutResId: Int) : BaseQuickAdapter<VideoAlbum.Video, BaseViewHolder>(layoutResId, videoAlbum.videoList) {
        // Content falls back to the album title when the episode description is blank. The playing
        // icon uses indexOf, which returns the first element equal to item.
        override fun convert(helper: BaseViewHolder, item: VideoAlbum.Video) {
            helper.setText(R.id.text_title, item.title)
                    .setText(R.id.text_content, if (!item.description.isBlank()) item.description else videoAlbum.title)
                    .setVisible(R.id.text_free, item.isFree)
                    .setVisible(R.id.image_playing, videoAlbum.videoList.indexOf(item) == selectedIndex)

            // The placeholder shows while loading, and thumbnail(0.1f) first loads a preview at
            // one tenth of full size.
            Glide.with(context).load(item.cover).placeholder(R.drawable.loading_placeholder).thumbnail(0.1f).into(helper.getView<ImageView>(R.id.image_icon))
        }
    }
}
