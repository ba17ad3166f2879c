package com.mivibex.utility

import android.app.Application
import android.content.Context
import com.mivibex.utility.support.CacheDiskUtils
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoDevice
import java.util.UUID

/**
 * Sets the library up: initialize first in Application.onCreate, initializeAfterPermission later.
 */
object DreadOriUtility {
    private const val PREF_KEY_DEVICE_ID = "com.mivibex.utility.DreadOriUtility.PREF_KEY_DEVICE_ID"

    /**
     * Sets DoApp's context and preferences, and DoDevice.deviceID: a random id made on the first
     * start and kept in the preferences.
     */
    fun initialize(application: Application) {
        DoApp.context = application.applicationContext
        val pref = application.getSharedPreferences(application.packageName, Context.MODE_PRIVATE)
        DoApp.sharedPref = pref
        DoDevice.deviceID = pref.getString(PREF_KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { pref.edit().putString(PREF_KEY_DEVICE_ID, it).apply() }
    }

    /**
     * Creates the disk cache folder under the app's cache folder.
     */
    fun initializeAfterPermission() {
        CacheDiskUtils.getInstance()
    }
}
