/*
 * Shows a launch screen that, on first run, asks the user to accept a personal-information notice
 * before any loading starts. It then initializes app data on a background executor and moves to
 * MainActivity. First run is flagged when the stored timestamp is 0, or when MyApp.isFirstRun is
 * already true. The timestamp is written only when the notice is accepted, so rejecting or
 * pressing back leaves the next launch a first run again. startLoading runs at most once per
 * instance thanks to loadingStarted, and the splash stays up at least splashTime milliseconds from
 * startTime.
 */
package com.mivibex.taijijiaoxue

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.aliyun.private_service.PrivateService
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.utility.DreadOriUtility
import com.mivibex.utility.interfaces.OnProgressListener
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoFile
import com.mivibex.utility.tool.DoUI
import java.io.File

class SplashActivity : AppCompatActivity() {
    val TAG = "SplashActivity"

    var startTime: Long = 0
    var loadingStarted = false
    var mainActivityStarted = false

    // 启动页目前显示的最小时间
    var splashTime: Int = 0

    /**
     * Runs on whichever thread calls onProgress, here the executor thread, so the sleep blocks
     * that worker and not the UI; only the launch is posted to the UI thread. Example: splashTime
     * 2000 with loading finished after 500 ms gives a 1500 ms sleep, while splashTime 0 never
     * sleeps.
     */
    private var onProgressListener = OnProgressListener { progress ->
        if (progress >= 100) {
            mainActivityStarted = true
            val elapseTime = System.currentTimeMillis() - startTime
            if (elapseTime < splashTime) {
                Thread.sleep(splashTime - elapseTime)
            }
            this@SplashActivity.runOnUiThread {
                startActivity(
                    Intent(
                        this@SplashActivity,
                        MainActivity::class.java
                    )
                )
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // 检查是否第一次运行
        if (DoApp.sharedPref.getLong(MyApp.PREF_KEY_FIRST_RUN_TIME, 0) == 0L) {
            MyApp.isFirstRun = true
        }
        if (MyApp.isFirstRun) {
            val tvMsg = TextView(this)
            val spannableString = SpannableString(getString(R.string.personal_info_guide_detail))
            val agreement: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Replaces the activity's intent with one for WebActivity carrying the
                    // agreement address and launches it; the dialog remains open underneath.
                    setIntent(Intent(this@SplashActivity, WebActivity::class.java))
                    getIntent().putExtra(
                        WebActivity.EXTRA_URL,
                        "https://app.vendor.example/v1/policies/agreement/taiji.html"
                    )
                    startActivity(getIntent())
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false     // 去除下划线
                }
            }
            val privacy: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    setIntent(Intent(this@SplashActivity, WebActivity::class.java))
                    getIntent().putExtra(
                        WebActivity.EXTRA_URL,
                        "https://app.vendor.example/v1/policies/privacy/taiji.html"
                    )
                    startActivity(getIntent())
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            // The offsets are character positions in the resource string. They must lie inside its
            // text or setSpan throws, and any change to that text means updating them.
            spannableString.setSpan(agreement, 99, 105, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(privacy, 106, 112, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val padding = DoUI.dp2px(24f).toInt()
            tvMsg.setPadding(padding, padding, padding, padding)
            tvMsg.text = spannableString
            // 使文本中的链接可点击
            tvMsg.movementMethod = LinkMovementMethod.getInstance()
            //设置点击后的颜色为透明，否则会一直出现高亮
            tvMsg.setHighlightColor(Color.TRANSPARENT)

            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.personal_info_guide_title)
            builder.setView(tvMsg)
            // The acceptance time is saved only here, so only this button ends the first-run
            // state; apply writes it asynchronously, and loading then begins.
            builder.setPositiveButton(R.string.i_known) { _, _ ->
                DoApp.sharedPref.edit()
                    .putLong(MyApp.PREF_KEY_FIRST_RUN_TIME, System.currentTimeMillis())
                    .apply()
                checkPermission()
            }
            builder.setNeutralButton(R.string.reject) { _, _ ->
                finish()
            }
            // With setCancelable(false) back would not dismiss the dialog, so this listener
            // handles it and closes the activity like reject; other keys return false and pass on.
            builder.setOnKeyListener { dialog: DialogInterface, keyCode: Int, _: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss()
                    finish()
                    return@setOnKeyListener true
                }
                false
            }
            builder.setCancelable(false)
            builder.show()
        } else {
            checkPermission()
        }
    }

    private fun checkPermission() {
        startLoading()
    }

    private fun startLoading() {
        // Guards against a second start, which would launch another load and another handoff.
        if (loadingStarted) {
            return
        }
        loadingStarted = true
        startTime = System.currentTimeMillis()    // 记录开始加载时间
        // Loading runs off the UI thread. Any exception is only printed, and the finally block
        // still reports 100, so the app proceeds to MainActivity even if initialization failed.
        MyApp.executorService.execute {
            try {
                DreadOriUtility.initializeAfterPermission()
                Data.initialize(this)
                // AliEnc 文件不存在时从 assets 复制
                if (!File(Data.aliEncPath).exists()) {
                    DoFile.copyAssert(
                        this,
                        "cpy",
                        Data.assetDir
                    )
                }
                PrivateService.initService(
                    this,
                    Data.aliEncPath
                )
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // 发送100%
                if (!mainActivityStarted) {
                    onProgressListener.onProgress(100f)
                }
            }
        }
    }
}
