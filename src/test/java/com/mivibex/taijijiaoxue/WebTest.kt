/*
 * Exercises WebActivity and its JavaScript bridge on Robolectric's WebView shadow. The tests check
 * which URLs the activity loads or follows, which title the toolbar shows, how load failures and
 * reload behave, and a back key that first asks the page. They also check the bridge's user,
 * device, hash and sign answers. Links and errors are driven by calling the shadow's WebViewClient
 * directly with hand-made requests. The onReturn tests hand the bridge an ApiResponse whose
 * optional WebRet says what the page finished, then check the toast, broadcast, signature update
 * or logout that follows.
 */
package com.mivibex.taijijiaoxue

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.TextView
import com.google.protobuf.ByteString
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.server.WebResult
import com.mivibex.taijijiaoxue.util.JsInterface
import com.mivibex.utility.tool.DoDevice
import com.mivibex.utility.tool.DoString
import com.mivibex.zixibox.protobuf.ProtoUser
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WebTest : AppTest() {
    /**
     * The page every test opens by default and compares loaded URLs against.
     */
    private val page = "https://app.learnbox.example/v1/index.html"

    /**
     * Each call builds and resumes a new WebActivity; with a null title the toolbar takes the
     * page's own title.
     */
    private fun web(url: String = page, title: String? = null) = Robolectric.buildActivity(WebActivity::class.java,
        Intent(app, WebActivity::class.java).putExtra(WebActivity.EXTRA_URL, url).putExtra(WebActivity.EXTRA_TITLE, title)).setup().get()

    private val WebActivity.shadow get() = shadowOf(webView)
    private val WebActivity.js get() = shadow.getJavascriptInterface("appInterface") as JsInterface
    private val WebActivity.heading get() = findViewById<TextView>(R.id.toolbar_title).text.toString()

    /**
     * A minimal GET request; mainFrame false marks a sub-resource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = mainFrame; override fun isRedirect() = false
        override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = mapOf<String, String>()
    }

    /**
     * A file-not-found error used for both image and page failures.
     */
    private val notFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_FILE_NOT_FOUND; override fun getDescription() = "not found"
    }

    /** A link tapped in the page. */
    private fun WebActivity.go(url: String) = shadow.webViewClient.shouldOverrideUrlLoading(webView, request(url))

    /**
     * Opens a fresh WebActivity and passes its bridge a serialized ApiResponse; a WebRet is
     * attached only when a type is given.
     */
    private fun onReturn(code: Int, message: String = "", type: String? = null, ret: ByteString = ByteString.EMPTY) =
        web().also { w -> w.js.onReturn(ProtoUser.ApiResponse.newBuilder().setCode(code).setMessage(message).apply {
            if (type != null) respProto = ProtoUser.WebRet.newBuilder().setType(type).setRetProto(ret).build().toByteString()
        }.build().toByteArray()) }

    @Test
    fun loadsAllowedPagesTitlesRefreshBackAndClose() {
        val web = web(title = "课程")
        assertEquals(page, web.shadow.lastLoadedUrl)
        assertEquals("课程", web.heading)
        // A title passed in the intent wins over the one the page reports.
        web.shadow.webChromeClient.onReceivedTitle(web.webView, "页面")
        assertEquals("课程", web.heading)
        // Neither a foreign host nor a javascript: URL is loaded when the activity opens with it.
        for (url in listOf("https://evil.example/", "javascript:alert(1)")) assertNull(url, web(url).shadow.lastLoadedUrl)
        web.go("https://evil.example/a")
        assertEquals(page, web.shadow.lastLoadedUrl)
        web.go("https://www.studio.example/b")
        assertEquals("https://www.studio.example/b", web.shadow.lastLoadedUrl)

        val other = web()
        other.shadow.webChromeClient.onReceivedTitle(other.webView, "页面")
        assertEquals("页面", other.heading)
        // A failed image leaves the page shown; a failed page shows the failure text until a reload starts.
        val failure = other.findViewById<View>(R.id.text_loading_failure)
        // An error on a request that is not for the main frame leaves the page visible.
        other.shadow.webViewClient.onReceivedError(other.webView, request("$page/a.png", false), notFound)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(other.webView.visibility, failure.visibility))
        other.shadow.webViewClient.onReceivedError(other.webView, request(page), notFound)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(other.webView.visibility, failure.visibility))
        // Refresh reloads once, but the failure text hides only when the next page start arrives.
        other.tap(R.id.btn_refresh)
        assertEquals(1, other.shadow.reloadInvocations)
        other.shadow.webViewClient.onPageStarted(other.webView, page, null)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(other.webView.visibility, failure.visibility))
        // Back first evaluates onBackPressed(); in the page, and the reply decides. "true" means
        // the page handled it. "false" goes back in history when it can, and otherwise finishes
        // the activity.
        other.onBackPressed()
        assertEquals("onBackPressed();", other.shadow.lastEvaluatedJavascript)
        other.shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true") // the page took it
        other.shadow.setCanGoBack(true)
        other.shadow.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, other.shadow.goBackInvocations)
        assertFalse(other.isFinishing)
        other.shadow.setCanGoBack(false)
        other.shadow.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(other.isFinishing)
        web.tap(R.id.btn_close)
        assertTrue(web.isFinishing)
    }

    @Test
    fun bridgeGivesUserDeviceHashesSignsAndTexts() {
        Data.initialize(app)
        register("secret1")
        val js = web().js
        // getUser and getDeviceInfo return Base64 protobufs, while getPwd and getSign return the
        // hex of User's digests.
        val user = ProtoUser.User.parseFrom(Base64.decode(js.getUser(), Base64.DEFAULT))
        assertEquals(Data.user!!.id, user.id)
        assertEquals(DoDevice.deviceID, ProtoUser.DeviceInfo.parseFrom(Base64.decode(js.getDeviceInfo(), Base64.DEFAULT)).deviceId)
        assertEquals(DoString.bytesToHex(User.getPwd("secret1")), js.getPwd("secret1"))
        val body = byteArrayOf(1, 2, 3)
        assertEquals(DoString.bytesToHex(User.getSign(body, 3, 77, Data.user!!.id)), js.getSign(body, 77, Data.user!!.id))
        // A known code maps to the app's string; an unknown one keeps the message passed in.
        assertEquals(app.getString(R.string.resp_code_4202), js.getRespMessage(4202, "x"))
        assertEquals("x", js.getRespMessage(4999, "x"))
    }

    @Test
    fun onReturnShowsErrorsLogsOutUpdatesTheSignatureOrBroadcasts() {
        // An error code shows a toast and keeps the page open: 4306 has its own string, and 4999
        // shows the server's text.
        assertFalse(onReturn(4306).isFinishing)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.resp_code_4306) }
        onReturn(4999, "服务器的话")
        waitUntil { ShadowToast.getTextOfLatestToast() == "服务器的话" }

        val ret = ByteString.copyFromUtf8("ret")
        // A 200 with a type other than the ones below finishes and broadcasts the type and the raw
        // return bytes.
        assertTrue(onReturn(200, type = "PAID", ret = ret).isFinishing)
        val sent = shadowOf(app).broadcastIntents.single { it.action == WebResult.ACTION_WEB_RET }
        assertEquals("PAID", sent.getStringExtra(WebResult.EXTRA_RET_TYPE))
        assertEquals(ret, sent.getSerializableExtra(WebResult.EXTRA_RET_PROTO))

        Data.initialize(app)
        register()
        val expire = System.currentTimeMillis() + 86400000
        val sig = ProtoUser.RefreshSigResp.newBuilder().setSig("new-sig").setSigExpire(expire).build()
        // An update-sig return stores the new sig and expiry, in Data.user and in the saved login
        // that loadLoginInfo reads back.
        assertTrue(onReturn(200, type = WebResult.RET_TYPE_UPDATE_SIG, ret = sig.toByteString()).isFinishing)
        assertEquals("new-sig", Data.user!!.sig)
        Data.user = null
        User.loadLoginInfo() // as the next start reads it
        assertEquals(expire, Data.user!!.sigExpire)
        assertEquals("new-sig", Data.user!!.sig)

        // A logout return clears the user and broadcasts ACTION_USER_LOGOUT.
        assertTrue(onReturn(200, type = WebResult.RET_TYPE_USER_LOGOUT).isFinishing)
        assertNull(Data.user)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == User.ACTION_USER_LOGOUT })
    }
}
