/*
 * Sets up process-wide services at application start and exposes them through companion fields:
 * the native library, a bounded worker pool, a Retrofit instance backed by a cached OkHttp client,
 * and the WeChat API handle. The lateinit fields are usable only after onCreate has run; reading
 * one earlier throws UninitializedPropertyAccessException.
 */
package com.mivibex.taijijiaoxue

import android.app.Application

import com.mivibex.taijijiaoxue.data.User
import com.mivibex.utility.DreadOriUtility
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class MyApp : Application() {
    companion object {
        /**
         * Runs once, when the class is first initialized; a missing native library fails there
         * with UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("mivibex")
        }

        const val AUTHOR_ID = 10013L

        const val RES_TYPE = 1
        const val RES_CATE = 4

        const val API_PATH = "https://api.sample-service.example/v1/"
        const val APP_PATH = "https://app.sample-service.example/v1/"
        const val POLICIES_PATH = "$APP_PATH" + "policies/"

        lateinit var retrofit: Retrofit
        lateinit var wechatApi: IWXAPI

        const val PREF_KEY_FIRST_RUN_TIME = "com.mivibex.taijijiaoxue.MyApp.PREF_KEY_FIRST_RUN_TIME"
        var isFirstRun = false

        lateinit var executorService: ExecutorService
    }

    override fun onCreate() {
        super.onCreate()

        DreadOriUtility.initialize(this)
        User.nativeInit(this)

        val namedThreadFactory = ThreadFactoryBuilder().setNameFormat("demo-pool-%d").build()
        // Core 5, max 10 threads with a 1024-slot queue: threads beyond 5 start only once the
        // queue is full, and a task arriving with 10 busy threads and 1024 queued is rejected with
        // RejectedExecutionException.
        executorService = ThreadPoolExecutor(5, 10,
            0L, TimeUnit.MILLISECONDS,
            LinkedBlockingDeque<Runnable>(1024), namedThreadFactory,
            ThreadPoolExecutor.AbortPolicy())

        // 10L * 1024 * 1024 = 10485760 bytes of HTTP cache, in external cache storage when
        // available, else the internal cacheDir.
        val cache = Cache(getExternalCacheDir() ?: cacheDir, 10L * 1024 * 1024)
        val client = OkHttpClient().newBuilder()
            .retryOnConnectionFailure(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .cache(cache)
            .build()

        MyApp.retrofit =  Retrofit.Builder()
            .baseUrl(System.getProperty("com.mivibex.taijijiaoxue.API_PATH", API_PATH))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(client)
            .build()

        MyApp.wechatApi = WXAPIFactory.createWXAPI(this, null)
        MyApp.wechatApi.registerApp("YOUR_WECHAT_APP_ID")
    }
}
