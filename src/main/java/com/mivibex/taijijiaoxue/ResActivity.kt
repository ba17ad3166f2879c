/*
 * Shows the activity_res layout and adds nothing beyond the base activity's setup.
 */
package com.mivibex.taijijiaoxue

import android.os.Bundle
import com.mivibex.taijijiaoxue.baseclass.BaseActivity

class ResActivity : BaseActivity() {

    override fun loadLayout() {
        setContentView(R.layout.activity_res)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
}
