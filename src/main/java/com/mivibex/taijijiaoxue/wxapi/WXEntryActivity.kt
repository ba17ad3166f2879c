/*
 * Receives WeChat SDK results. sendReq stores a callback in the companion and sends the request
 * through the app-wide API. When WeChat returns, the activity passes its intent to handleIntent,
 * which dispatches to onReq or onResp. onResp hands the response to the stored callback and closes
 * the activity. Only one callback is held at a time, so a second sendReq before a response
 * replaces the first caller's callback.
 */
package com.mivibex.taijijiaoxue.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.mivibex.taijijiaoxue.MyApp
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {

        /**
         * Target wechat version support timeline
         */
        private const val TIMELINE_SUPPORTED_VERSION = 0x21020001

        /**
         * Shared by every instance. It is not cleared after onResp, so it keeps the last callback
         * set.
         */
        var onRespCallback: ((BaseResp) -> Unit)? = null

        fun sendReq(req: BaseReq, callback: (BaseResp) -> Unit) {
            onRespCallback = callback

            MyApp.wechatApi.sendReq(req)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // A false result means the intent was not handled, so the activity closes at once. If
            // an exception is thrown, it is only printed and the activity stays open.
            if (!MyApp.wechatApi.handleIntent(intent, this)) {
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replaces the stored intent so that getIntent returns the newest one and not the launch
        // intent.
        setIntent(intent)
        MyApp.wechatApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        // No request types are handled, so incoming requests are ignored.
        when (req.type) {
        }
    }

    override fun onResp(resp: BaseResp) {
        onRespCallback?.invoke(resp)
        finish()
    }
}
