/*
 * Keeps an activity open only for a signed-in user: if Data.user is null at creation it opens the
 * login screen and finishes, and any logout broadcast finishes it too.
 */
package com.mivibex.taijijiaoxue.baseclass

import android.content.Intent
import android.os.Bundle
import com.mivibex.taijijiaoxue.LoginActivity
import com.mivibex.taijijiaoxue.data.Data

abstract class AuthoredActivity : UserRelatedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Data.user == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onUserLogout() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
