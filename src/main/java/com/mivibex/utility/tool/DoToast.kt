package com.mivibex.utility.tool

import android.widget.Toast

/**
 * Toasts on DoApp.context. A null text shows nothing. Only the Safe ones may be called off the
 * main thread.
 */
object DoToast {
    fun showShortToast(text: String?) = show(text, Toast.LENGTH_SHORT)
    fun showShortToast(resId: Int) = show(DoApp.context.getString(resId), Toast.LENGTH_SHORT)
    fun showLongToast(text: String?) = show(text, Toast.LENGTH_LONG)
    fun showLongToast(resId: Int) = show(DoApp.context.getString(resId), Toast.LENGTH_LONG)
    fun showShortToastSafe(text: String?) = DoApp.runOnMainThread { showShortToast(text) }
    fun showShortToastSafe(resId: Int) = DoApp.runOnMainThread { showShortToast(resId) }

    private fun show(text: String?, duration: Int) {
        if (text != null) Toast.makeText(DoApp.context, text, duration).show()
    }
}
