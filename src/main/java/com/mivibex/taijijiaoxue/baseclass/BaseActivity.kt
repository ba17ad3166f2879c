/*
 * Base for the app's activities. onCreate has the subclass inflate its layout through loadLayout,
 * and uses a view with id toolbar as the action bar when the layout has one. It sends the user to
 * the splash screen when Data has not been initialized, then registers one receiver for every
 * action collected in broadcastFilters. Received broadcasts go to onBroadcastReceive for
 * subclasses to handle, and the receiver is unregistered in onDestroy.
 */
package com.mivibex.taijijiaoxue.baseclass

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.mivibex.taijijiaoxue.R
import com.mivibex.taijijiaoxue.SplashActivity
import com.mivibex.taijijiaoxue.data.Data
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

abstract class BaseActivity : RxAppCompatActivity() {
    val broadcastFilters = ArrayList<String>(5)
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onBroadcastReceive(context, intent)
        }
    }

    open fun onBroadcastReceive(context: Context?, intent: Intent?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loadLayout()
        if(findViewById<Toolbar>(R.id.toolbar)!=null){
            // An empty title keeps the action bar from showing the activity label.
            findViewById<Toolbar>(R.id.toolbar).title = ""
            setSupportActionBar(findViewById(R.id.toolbar))
        }
        if (!Data.isInitialized) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }

        // Subclasses add their actions to broadcastFilters before calling super.onCreate
        val filter = IntentFilter()
        for (action in broadcastFilters)
            filter.addAction(action)
        registerReceiver(broadcastReceiver, filter)
    }

    override fun onDestroy() {
        unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    abstract fun loadLayout()

    fun onBackClick(v: View) {
        onBackPressed()
    }

    fun setWindowBrightness(brightness: Int) {
        val params = window.attributes
        // Maps a 0–255 level onto the 0.0–1.0 range of screenBrightness; for example, 128 gives
        // about 0.50.
        params.screenBrightness = brightness / 255.toFloat()
        window.attributes = params
    }
}
