package com.mivibex.utility.tool

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper

/**
 * The application's context and preferences, set by DreadOriUtility.initialize.
 */
object DoApp {
    lateinit var context: Context
    lateinit var sharedPref: SharedPreferences
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs block at once on the main thread; from any other thread, posts it to the main looper.
     */
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    @JvmStatic
    fun getPackageInfo(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    fun isDebugMode() = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
