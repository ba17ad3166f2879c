/*
 * Checks that ResActivity leaves for the splash while Data is not initialized, and otherwise stays
 * open with the resource title in its toolbar.
 */
package com.mivibex.taijijiaoxue

import android.widget.TextView
import com.mivibex.taijijiaoxue.data.Data
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ResScreenTest : AppTest() {
    @Test
    fun opensWithItsLayoutOnceDataIsLoaded() {
        val first = Robolectric.buildActivity(ResActivity::class.java).setup().get()
        assertTrue(first.isFinishing) // Data not loaded yet: to the splash
        assertEquals(SplashActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        Data.initialize(app)
        // Once Data.initialize has run, the same build stays open.
        val res = Robolectric.buildActivity(ResActivity::class.java).setup().get()
        assertFalse(res.isFinishing)
        assertEquals(res.getString(R.string.res), res.findViewById<TextView>(R.id.toolbar_title).text)
    }
}
