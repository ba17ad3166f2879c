/*
 * Checks BottomBar as a layout inflater makes it. Each added item is a LinearLayout with its icon
 * at child 0 and its label at child 1, and one item is active at a time. The active label takes
 * the active colour. The active icon shows its second drawable untinted, or, if it has only one
 * drawable, the active SRC_ATOP tint. Other items show the normal colour and a normal tint over
 * their first drawable. A click listener can refuse a switch by returning false.
 */
package com.mivibex.utility

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mivibex.taijijiaoxue.R
import com.mivibex.utility.view.BottomBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BottomBarTest {
    /**
     * The colours expected for the active and normal states.
     */
    private val active = 0xFF33B5E5.toInt()
    private val normal = 0xFF757575.toInt()
    /** Made as a layout's inflater makes it, through the two-argument constructor. */
    private val bar = RuntimeEnvironment.getApplication().let {
        // createView with an attribute set goes through the (Context, AttributeSet) constructor.
        LayoutInflater.from(it).createView(it, BottomBar::class.java.name, null, Robolectric.buildAttributeSet().build()) as BottomBar
    }

    private fun item(i: Int) = bar.getChildAt(i) as LinearLayout
    private fun text(i: Int) = item(i).getChildAt(1) as TextView
    private fun icon(i: Int) = item(i).getChildAt(0) as ImageView
    private fun iconRes(i: Int) = shadowOf(icon(i).drawable).createdFromResId
    private fun tint(i: Int) = icon(i).colorFilter
    private fun colours() = (0 until bar.childCount).map { text(it).currentTextColor }

    private fun addThree(activate: Int) {
        // Only the first item has a second drawable, which it shows while it is active.
        bar.addItem(BottomBar.Item("课程", R.drawable.ic_author, R.drawable.ic_paid), activate == 0)
        bar.addItem(BottomBar.Item("账单", R.drawable.ic_bill), activate == 1)
        bar.addItem(BottomBar.Item("我的", R.drawable.ic_right_arrow), activate == 2)
    }

    @Test
    fun showsItemsAndSwitchesTheActiveOne() {
        addThree(activate = 0)
        assertEquals(listOf("课程", "账单", "我的"), (0..2).map { text(it).text.toString() })
        assertEquals(listOf(active, normal, normal), colours())
        assertEquals(R.drawable.ic_paid, iconRes(0))
        // With its own active drawable, the first item carries no tint.
        assertNull(tint(0))
        assertEquals(R.drawable.ic_bill, iconRes(1))
        assertEquals(PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_ATOP), tint(1))

        // After the switch, item 0 falls back to its first drawable with the normal tint.
        item(1).performClick()
        assertEquals(listOf(normal, active, normal), colours())
        assertEquals(R.drawable.ic_author, iconRes(0))
        assertEquals(PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_ATOP), tint(0))
        assertEquals(PorterDuffColorFilter(active, PorterDuff.Mode.SRC_ATOP), tint(1))

        item(2).performClick()
        assertEquals(listOf(normal, normal, active), colours())
        assertEquals(PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_ATOP), tint(1))
    }

    @Test
    fun listenerMayRefuseAndTheActiveItemIsNotReported() {
        val clicked = mutableListOf<Int>()
        bar.setOnItemClickListener(object : BottomBar.OnItemClickListener {
            // Records every index it is given and refuses index 2.
            override fun onClicked(index: Int): Boolean = (index != 2).also { clicked += index }
        })
        addThree(activate = 1)
        // Refused, so item 1 stays active.
        item(2).performClick()
        assertEquals(listOf(normal, active, normal), colours())
        item(1).performClick()
        item(0).performClick()
        // The first 1 comes from addItem with activate true, which reports the new active index;
        // clicking the already active item 1 reports nothing.
        assertEquals(listOf(1, 2, 0), clicked)
        assertEquals(listOf(active, normal, normal), colours())
        assertEquals(R.drawable.ic_paid, iconRes(0))
    }
}
