/*
 * Binds a ListView to an adapter over an internal list of setting rows and redraws the rows from
 * that list. Items added through addItem get a back-reference, so changing their value, isLoading
 * or visible calls refresh, which tells the adapter to redraw. Spacer rows from addSpace use
 * ID_SPACE and are drawn as invisible 12dp gaps.
 */
package com.mivibex.taijijiaoxue.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.mivibex.taijijiaoxue.R
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoUI

class SettingList(listView: ListView) {
    /**
     * 数据
     */
    private val itemList = ArrayList<SettingItem>(10)

    /**
     * 是否显示右侧箭头
     */
    var showArrow = true

    /**
     * 自定义适配器
     */
    private val adapter = object : BaseAdapter() {
        override fun getCount() = itemList.size

        override fun getItem(position: Int) = itemList[position]

        // Item ids are not unique: every item built without an id shares ID_DEFAULT (-1).
        override fun getItemId(position: Int) = itemList[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: RelativeLayout
            val imageViewIcon: ImageView
            val textViewName: TextView
            val imageViewArrow: ImageView
            val textViewValue: TextView
            val progressBar: ProgressBar
            if (convertView == null) {
                // With a root given, inflate attaches the layout to the new RelativeLayout and
                // returns that root, so the views below are looked up inside it.
                view = LayoutInflater.from(DoApp.context).inflate(
                    R.layout.item_setting,
                    RelativeLayout(DoApp.context)
                ) as RelativeLayout
            } else {
                view = convertView as RelativeLayout
            }
            imageViewIcon = view.findViewById(R.id.image_icon)
            textViewName = view.findViewById(R.id.text_name)
            textViewValue = view.findViewById(R.id.text_value)
            progressBar = view.findViewById(R.id.progress)
            imageViewArrow = view.findViewById(R.id.image_arrow)

            val item = itemList[position]
            // A hidden row is set GONE and returned before anything else is set up.
            if (!item.visible) {
                view.visibility = View.GONE
                return view
            }
            // Spacer rows are full width, 12dp tall and invisible, so they show only as a gap.
            if (item.id == ID_SPACE) {
                view.visibility = View.INVISIBLE
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DoUI.dp2px(12f).toInt()
                )
                return view
            } else {
                // Visibility and height are reset because a recycled view may last have been a
                // spacer or a hidden row.
                view.visibility = View.VISIBLE
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            // The constructors without an icon pass -1, which hides the icon.
            if (item.iconId > 0) {
                imageViewIcon.setImageResource(item.iconId)
                imageViewIcon.visibility = View.VISIBLE
            } else {
                imageViewIcon.visibility = View.GONE
            }

            textViewName.text = item.name

            // While loading, the spinner replaces the value and arrow; INVISIBLE keeps their space
            // so the row does not shift.
            if (item.isLoading) {
                progressBar.visibility = View.VISIBLE
                textViewValue.visibility = View.INVISIBLE
                imageViewArrow.visibility = View.INVISIBLE
            } else {
                progressBar.visibility = View.GONE
                textViewValue.visibility = View.VISIBLE
                imageViewArrow.visibility = View.VISIBLE
                textViewValue.text = item.value
            }

            // Checked after the loading branch so it overrides the arrow visibility set there.
            if (!showArrow) {
                imageViewArrow.visibility = View.INVISIBLE
            }

            // The listener is set again on every bind, so a recycled view runs the action of the
            // item it now shows; taps are ignored while that item is loading.
            view.setOnClickListener {
                if (!item.isLoading) {
                    item.action?.invoke()
                }
            }

            return view
        }
    }

    init {
        listView.adapter = adapter
    }

    fun addItem(item: SettingItem) {
        // Lets the item's setters refresh this list when its value, loading or visible state
        // changes.
        item.settingList = this
        itemList.add(item)
    }

    fun addSpace() {
        // The name is never shown, since spacer rows return before any text is set; settingList
        // stays null, so the spacer never triggers a refresh.
        itemList.add(SettingItem(ID_SPACE, -1, R.string.app_name, ""))
    }

    fun refresh() {
        adapter.notifyDataSetChanged()
    }

    /**
     * 通过id获取一项
     */
    fun getItem(id: Int): SettingItem? {
        // Linear search returning the first match; getItem(ID_DEFAULT) returns the earliest item
        // built without an id.
        for (item in itemList) {
            if (item.id == id) {
                return item
            }
        }
        return null
    }

    /**
     * 设置的一项数据
     */
    class SettingItem(
        var id: Int,
        var iconId: Int,
        var name: String,
        value: String,
        /**
         * 点击时的动作
         */
        var action: (() -> Unit)?,
    ) {
        /**
         * 指定id创建，不显示图标
         */
        constructor(id: Int, resId: Int, keyId: Int, value: String, action: (() -> Unit)? = null) :
                this(id, -1, DoApp.context.getString(keyId), value, action)

        /**
         * 不需要id的时候使用默认id，也就是-1，指向同一项。因为-2是ID_SPACE
         */
        constructor(resId: Int, keyId: Int, value: String, action: (() -> Unit)? = null) :
                this(ID_DEFAULT, resId, DoApp.context.getString(keyId), value, action)

        /**
         * No id and no icon: both are -1.
         */
        constructor(keyId: Int, value: String, action: (() -> Unit)? = null) :
                this(ID_DEFAULT, -1, DoApp.context.getString(keyId), value, action)

        var value = value
            set(value) {
                // Before addItem, settingList is null and nothing is refreshed.
                field = value
                settingList?.refresh()
            }

        /**
         * 设置是否正在加载
         */
        var isLoading = false
            set(value) {
                field = value
                settingList?.refresh()
            }

        /**
         * 设置是否可见
         */
        var visible = true
            set(value) {
                field = value
                settingList?.refresh()
            }

        /**
         * 刷新所属列表时用的
         */
        var settingList: SettingList? = null

        /**
         * 设置value的文字
         */
        fun setValue(resId: Int) {
            // Goes through the value setter, so the owning list is refreshed too.
            value = DoApp.context.getString(resId)
        }
    }

    /**
     * Negative ids are reserved here, so ids given by callers should differ from -1 and -2.
     */
    companion object {
        /**
         * 默认id
         */
        const val ID_DEFAULT = -1

        /**
         * 空白id
         */
        const val ID_SPACE = -2
    }
}
