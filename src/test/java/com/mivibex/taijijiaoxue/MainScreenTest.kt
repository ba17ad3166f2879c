package com.mivibex.taijijiaoxue

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class MainScreenTest : AppTest() {
    @Test
    fun listsTheServersAlbums() {
        val main = launch()
        val list = main.findViewById<RecyclerView>(R.id.list_res)
        waitUntil { list.adapter!!.itemCount > 0 }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(2, list.adapter!!.itemCount)
        println(list.getChildAt(0)?.findViewById<TextView>(R.id.text_title)?.text)
    }
}
