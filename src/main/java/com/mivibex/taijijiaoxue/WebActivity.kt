/*
 * Hosts a WebView that shows an allowed web page inside the app, under a custom toolbar. URLs from
 * the launching intent and every link the page follows pass the same host allow-list, which debug
 * builds bypass. When a page finishes loading, all asset scripts are injected and the page's ready
 * hook is called; the page then reports results through the appInterface bridge, which can close
 * the screen. The back key asks the page first, then walks WebView history, then leaves.
 */
package com.mivibex.taijijiaoxue

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.taijijiaoxue.server.WebResult
import com.mivibex.taijijiaoxue.util.JsInterface
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoFile
import com.mivibex.utility.tool.DoToast
import com.mivibex.utility.tool.DoUI
import com.mivibex.zixibox.protobuf.ProtoUser
import com.google.protobuf.InvalidProtocolBufferException

import kotlinx.android.synthetic.main.activity_web.*

import java.util.Arrays

class WebActivity : AppCompatActivity() {
    companion object {
        const val TAG  = "WebActivity"
        const val EXTRA_TITLE = "com.mivibex.taijijiaoxue.WebActivity.EXTRA_TITLE"
        const val EXTRA_URL = "com.mivibex.taijijiaoxue.WebActivity.EXTRA_URL"
        /**
         * Matched against the exact host string, so an unlisted subdomain such as
         * "m.learnbox.example" is refused.
         */
        val WHITE_HOST: List<String> = Arrays.asList(
            "learnbox-cn.example",
            "learnbox.example",
            "www.learnbox-cn.example",
            "www.learnbox.example",
            "app.learnbox-cn.example",
            "app.learnbox.example",
            "studio.example",
            "www.studio.example",
            "studio-cn.example",
            "www.studio-cn.example")
    }

    /**
     * Cleared when the intent supplies a title, so page titles then never overwrite the toolbar.
     */
    var useWebTitle = true

    /**
     * Set when a navigation is intercepted and cleared when a page starts, so a finish event
     * arriving in between neither hides the spinner nor injects scripts.
     */
    var isRedirect = false

    lateinit var webView: WebView
    
    /**
     * The page calls this with serialized ApiResponse bytes; a malformed buffer throws from
     * parseFrom instead of returning.
     */
    private val jsInterface = object: JsInterface {
        @Throws(InvalidProtocolBufferException::class)
        @JavascriptInterface
        override fun onReturn(probuf: ByteArray) {
            val apiresponse = ProtoUser.ApiResponse.parseFrom(probuf)
            val code = apiresponse.code
            if (code != ResponseObserver.SUCCESS) {
                // Falls back to the server's own message when the code has no mapped text.
                DoToast.showShortToastSafe(ResponseObserver.getCodeString(code)?:apiresponse.message)
            } else {
                // Only a success code leads to the nested WebRet payload being parsed, handled and
                // the screen being closed.
                val webRet = ProtoUser.WebRet.parseFrom(apiresponse.respProto)
                WebResult.handle(webRet)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // The toolbar is stretched by the status bar height and padded by the same amount, so its
        // content sits just below the status bar.
        toolbar.layoutParams.height = DoUI.getStatusBarHeight() + DoUI.getActionBarHeight()
        toolbar.setPadding(0, DoUI.getStatusBarHeight(), 0, 0)

        webView = WebView(applicationContext)
        val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_toolbar)
        // Index 2 requires layout_root to already hold at least two children; the layout params
        // place the WebView below the toolbar.
        layout_root.addView(webView, 2, layoutParams)

        val title = intent.getStringExtra(EXTRA_TITLE)
        if (title != null){
            useWebTitle = false
            toolbar_title.text = title
        }
        val url = intent.getStringExtra(EXTRA_URL)
        // A missing or disallowed URL leaves the WebView empty rather than failing.
        if (url != null && isAllowedUrl(Uri.parse(url))) {
            webView.loadUrl(url)
        }

        val settings = webView.settings

        //支持执行javascript
        settings.javaScriptEnabled = true
        //设置混合内容支持，允许你加载一些包含http协议的图片或链接，仍然支持https
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        //设置宽view
        settings.useWideViewPort = true
        //设置宽view概要模式
        settings.loadWithOverviewMode = true
        //支持缩放，默认为true。
        settings.setSupportZoom(false)
        //支持自动加载图片
        settings.loadsImagesAutomatically = true
        //设置编码格式;
        settings.defaultTextEncodingName = "utf-8"
        //禁止远程读取文件
        settings.allowFileAccess = false
        //禁止远程读取文件
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        //禁止保存密码
        settings.savePassword = false


        if(DoApp.isDebugMode()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Exposes jsInterface to page scripts as window.appInterface.
        webView.addJavascriptInterface(jsInterface, "appInterface")

        // Downloads are not handled here; the URL is passed to whichever app views it.
        webView.setDownloadListener({ url, userAgent, contentDisposition, mimetype, contentLength ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        })
        webView.setWebChromeClient(object: WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                if (useWebTitle) this@WebActivity.toolbar_title.text = title
            }

            // The message is shown as a toast, and the default handling still runs afterwards.
            override fun onJsAlert(webView: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                DoToast.showLongToast(message)
                return super.onJsAlert(webView, url, message, result)
            }
        })
        webView.setWebViewClient(object : WebViewClient() {
            override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(webView, request, error)
                // Error code and description are only read on API 23 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null) {
                    Log.i(TAG, "onReceivedError, request=$request, error=${error.errorCode} ${error.description}")
                }
                // A failed image, script or favicon leaves the page shown.
                if (request?.isForMainFrame == false) return
                this@WebActivity.webView.visibility = View.GONE
                progress_web_loading.visibility = View.GONE
                text_loading_failure.visibility = View.VISIBLE
            }

            /**
             * 防止加载网页时调起系统浏览器
             */
            override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
                isRedirect = true
                val url = request?.url?.toString()
                if (url != null && request != null) {
                    when(request.url.scheme) {
                        "http", "https" -> {
                            val host = request.url.host
                            if (host != null) {
                                when(host) {
                                    "jq.qq.com" -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    else -> {
                                        if (DoApp.isDebugMode() || WHITE_HOST.contains(host)) webView?.loadUrl(url)
                                    }
                                }
                            }
                        }
                        "tel" -> {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                        }
                    }
                }
                return true
            }

            // A new load resets the failure view and makes the WebView visible again after an
            // earlier main-frame error.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                isRedirect = false
                this@WebActivity.progress_web_loading.visibility = View.VISIBLE
                text_loading_failure.visibility = View.GONE
                this@WebActivity.webView.visibility = View.VISIBLE
                // The close button only appears when there is history, because back would
                // otherwise already leave the screen.
                if (this@WebActivity.webView.canGoBack()) btn_close.visibility = View.VISIBLE else btn_close.visibility = View.GONE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (isRedirect) return
                progress_web_loading.visibility = View.GONE
                Log.i(TAG, "onPageFinished")
                // Each file under assets/js is evaluated on every completed load, and the ready
                // hook is queued after them so the page sees the injected code.
                DoFile.listAssetFiles("js").forEach {
                    view?.evaluateJavascript(DoFile.getAssetsString(it)) { }
                }
                view?.evaluateJavascript("if(onAppInterfaceReady) onAppInterfaceReady();") {}
            }
        })
        btn_refresh.setOnClickListener {
            webView.reload()
        }
    }

    private fun isAllowedUrl(uri: Uri): Boolean {
        val scheme = uri.scheme
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host ?: return false
        return DoApp.isDebugMode() || WHITE_HOST.contains(host)
    }

    /**
     * The page is blanked and the WebView detached from the layout before destroy() releases it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (DoApp.isDebugMode()) webView.clearCache(true)
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        webView.clearHistory()
        layout_root.removeAllViews()
        webView.destroy()
    }

    override fun onStart() {
        super.onStart()
        // resumeTimers and pauseTimers act on all WebViews in the process, not only this one, and
        // are paired with onStop.
        webView.onResume()
        webView.resumeTimers()
    }

    override fun onStop() {
        super.onStop()
        webView.onPause()
        webView.pauseTimers()
    }

    override fun onBackPressed() {
        // The page's onBackPressed result arrives as a JSON string; only "true" means the page
        // consumed the key. Any other value, including "null" when the function returns nothing,
        // falls through to history or finish.
        webView.evaluateJavascript("onBackPressed();", object : ValueCallback<String?> {
            override fun onReceiveValue(value: String?) {
                if (value == "true") {
                    return
                }
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    super@WebActivity.onBackPressed()
                }
            }
        })
    }

    /**
     * Routes the toolbar back button through the same page-first logic as the system back key.
     */
    fun onBackClick(v: View) {
        onBackPressed()
    }

    /**
     * Closes the screen at once, skipping the page's back handling and the WebView history.
     */
    fun onCloseClick(v: View) {
        finish()
    }
}
