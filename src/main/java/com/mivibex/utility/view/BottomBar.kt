/*
 * A horizontal tab bar whose tabs are built at runtime by addItem. Each tab is a vertical layout
 * holding an optional icon and label, tagged with its index and Item. Clicks go through onClick:
 * it asks the listener, resets the previous tab to the default look, styles the new tab and
 * remembers it. Sizes and colors are read when a tab is added, so changing them later does not
 * restyle existing tabs.
 */
package com.mivibex.utility.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mivibex.utility.R
import com.mivibex.utility.tool.DoUI

/**
 * 底部导航栏视图
 */
open class BottomBar : LinearLayout, View.OnClickListener {
    companion object {
        private const val TAG_IMAGE_VIEW = "com.mivibex.utility.view.BottomBar.TAG_IMAGE_VIEW"
        private const val TAG_TEXT_VIEW = "com.mivibex.utility.view.BottomBar.TAG_TEXT_VIEW"
    }

    /**
     * An icon id of 0 or less means no icon, and a null text means no label.
     */
    class Item(var text: String? = null, var iconResId: Int = 0, var activateIconResId: Int = 0)

    interface OnItemClickListener {
        /**
         * 点击事件
         * @param index 所点击的tab的索引
         * @return true 可切换tab, false 不可切换tab
         */
        fun onClicked(index: Int): Boolean
    }

    /**
     * A false return from onClicked keeps the current tab active.
     */
    protected var onTabSelectedListener: OnItemClickListener? = null
    /**
     * The active tab's layout; it is null until the first activation.
     */
    protected var lastActivateLayout: LinearLayout? = null

    protected var iconSize: Int = 0
    protected var textSize: Float = 0f
    protected var defaultColor: Int = 0
    protected var activateColor: Int = 0

    @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        orientation = HORIZONTAL

        // 24dp is converted to pixels and used for both the icon's width and height.
        iconSize = DoUI.dp2px(24f).toInt()
        textSize = 12f
        // toInt turns the Long literals into the signed Int color form that Android views take.
        defaultColor = 0xFF757575.toInt()
        activateColor = 0xFF33B5E5.toInt()
    }

    fun addItem(item: Item, activate: Boolean) {
        val itemLayout = LinearLayout(context)
        itemLayout.orientation = VERTICAL
        itemLayout.gravity = Gravity.CENTER

        val iconResId = item.iconResId
        if (iconResId > 0) {
            var iconView = ImageView(context)
            iconView.scaleType = ImageView.ScaleType.FIT_CENTER
            iconView.setImageResource(iconResId)
            iconView.setColorFilter(defaultColor)
            // These tags let onClick find the icon and label again with findViewWithTag.
            iconView.tag = TAG_IMAGE_VIEW

            itemLayout.addView(iconView, LinearLayout.LayoutParams(iconSize, iconSize))
        }

        val text = item.text
        if (text != null) {
            var textView = TextView(context)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            textView.setTextColor(defaultColor)
            textView.text = text
            textView.tag = TAG_TEXT_VIEW

            itemLayout.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Takes the theme's borderless selectable background for touch feedback. The TypedArray
        // must be recycled after it is read.
        context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless)).apply {
            itemLayout.background = getDrawable(0)
            recycle()
        }

        // childCount before addView equals this tab's index, so the third tab added gets 2.
        itemLayout.setTag(R.id.tag_index, childCount)
        itemLayout.setTag(R.id.tag_item, item)
        itemLayout.setOnClickListener(this)
        // A width of 0 with weight 1 splits the bar's width evenly across all tabs.
        addView(itemLayout, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            weight = 1f
        })

        // Activation goes through onClick, so a listener set beforehand can still refuse it. If
        // several tabs are added as active, the last accepted one stays active.
        if (activate) onClick(itemLayout)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onTabSelectedListener = listener
    }

    override fun onClick(v: View) {
        // Only tab layouts are given this listener, so the cast matches the views registered in
        // addItem.
        val layout = v as LinearLayout
        // A click on the already active tab does nothing and does not reach the listener.
        if (lastActivateLayout == layout) return

        onTabSelectedListener?.let {
            // Returning here leaves both the old and new tab styles untouched.
            if (!it.onClicked(layout.getTag(R.id.tag_index) as Int)) return
        }

        // An item with an activate icon gets its normal icon back; either way the default tint
        // is reset.
        lastActivateLayout?.findViewWithTag<ImageView>(TAG_IMAGE_VIEW)?.apply {
            (lastActivateLayout!!.getTag(R.id.tag_item) as Item).apply {
                if (activateIconResId > 0) {
                    setImageResource(iconResId)
                }
                setColorFilter(defaultColor)
            }
        }
        lastActivateLayout?.findViewWithTag<TextView>(TAG_TEXT_VIEW)?.setTextColor(defaultColor)

        // Uses the activate icon, untinted, when one is set, otherwise tints the normal icon with
        // activateColor.
        layout.findViewWithTag<ImageView>(TAG_IMAGE_VIEW)?.apply {
            (v.getTag(R.id.tag_item) as Item).apply {
                if (activateIconResId > 0) {
                    setImageResource(activateIconResId)
                    clearColorFilter()
                } else {
                    setColorFilter(activateColor)
                }
            }
        }
        layout.findViewWithTag<TextView>(TAG_TEXT_VIEW)?.setTextColor(activateColor)

        // Stored only after the styles are swapped, so the next click resets this tab.
        lastActivateLayout = layout
    }
}
