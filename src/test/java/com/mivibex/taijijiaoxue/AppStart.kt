/*
 * Robolectric run that walks from the manifest's launcher activity to an open navigation drawer,
 * printing the visible texts and saving a PNG of each screen. It leans on AppTest for a reset app
 * state and the polling waitUntil. It also uses AppTest's next, which hands each started activity
 * on as Android would.
 */
package com.mivibex.taijijiaoxue

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app as its host would (README: `mvn -B -q test -Dtest=AppStart`): the launcher
 * activity of the manifest, the first-run dialog accepted, the main screen loaded from the API
 * server replacement. Prints what the screens show and writes their pictures to target/screens/.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        println("API server replacement: " + System.getProperty("com.mivibex.taijijiaoxue.API_PATH"))
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the launch intent, so the run follows whichever activity the
        // manifest marks as launcher.
        val launcher = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val splash = Robolectric.buildActivity(launcher, intent).setup().get()
        // Null when no dialog was shown; then nothing is accepted and the run goes straight on.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        if (dialog != null) {
            println("Dialog: " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            picture(dialog.window!!.decorView, "first-run-dialog")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Waits for the splash screen to start MainActivity and fails if it starts anything else.
        val main = next(splash, MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.list_res)
        // Polls up to 15 seconds while the network threads fetch rows from the server replacement.
        waitUntil { list.adapter!!.itemCount > 0 }
        // One more second of looper time lets delayed posts run before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Main screen: " + main.findViewById<TextView>(R.id.toolbar_title).text)
        println("User: " + main.findViewById<TextView>(R.id.text_name).text)
        // childCount is the rows laid out on screen, which can be fewer than the adapter holds.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(" - " + listOf(R.id.text_title, R.id.text_content, R.id.text_author, R.id.text_org)
                .joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
        picture(main.window.decorView, "main")
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        main.toggleDrawer(drawer)
        // The drawer slides in frame by frame, as each frame is drawn.
        for (i in 0 until 50) {
            // Up to 50 steps of 20 ms give the drawer one second of looper time before the check
            // below fails.
            if (drawer.isDrawerOpen(GravityCompat.START)) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            main.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        }
        check(drawer.isDrawerOpen(GravityCompat.START))
        picture(main.window.decorView, "main-drawer")
    }

    private fun picture(view: View, name: String) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative to the working directory the tests run in.
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $file")
    }
}
