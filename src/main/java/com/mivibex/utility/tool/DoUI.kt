package com.mivibex.utility.tool

import android.util.TypedValue

/**
 * Sizes in pixels, from DoApp.context.
 */
object DoUI {
    private val res get() = DoApp.context.resources

    val screenHeight: Int get() = res.displayMetrics.heightPixels

    fun dp2px(dp: Float) = dp * res.displayMetrics.density

    /**
     * 0 when the system has no status bar height.
     */
    fun getStatusBarHeight(): Int {
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    /**
     * The theme's actionBarSize, else 56dp.
     */
    fun getActionBarHeight(): Int {
        val value = TypedValue()
        return if (DoApp.context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true))
            TypedValue.complexToDimensionPixelSize(value.data, res.displayMetrics)
        else dp2px(56f).toInt()
    }
}
