/*
 * Shows the disclaimer screen and gives its text view its own scrolling, so long disclaimer text
 * can be read within the layout.
 */
package com.mivibex.taijijiaoxue

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.TextView
import com.mivibex.taijijiaoxue.baseclass.BaseActivity

class DisclaimerActivity : BaseActivity() {
    override fun loadLayout() {
        setContentView(R.layout.activity_disclaimer)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.text_disclaimer_content).movementMethod =
                ScrollingMovementMethod()
    }
}
