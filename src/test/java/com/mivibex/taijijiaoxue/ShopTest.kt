package com.mivibex.taijijiaoxue

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mivibex.aliyunvod.AliyunVodPlayerView
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.utility.tool.DoTime
import com.mivibex.zixibox.protobuf.ProtoData
import com.mivibex.zixibox.protobuf.ProtoUser.ApiResponse
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.function.Predicate

/** Helpers of the tests of albums, purchases, the paid list, questions and signatures. */
abstract class ShopTest : AppTest() {
    fun RecyclerView.row(i: Int): View {
        measure(0, 0); layout(0, 0, 1000, 3000)
        return getChildAt(i)
    }

    /** Taps the album in the main list's row and waits for its videos. */
    fun openAlbum(main: MainActivity, row: Int): VideoActivity {
        val list = main.findViewById<RecyclerView>(R.id.list_res)
        waitUntil { list.adapter!!.itemCount > row }
        list.row(row).performClick()
        return next(main, VideoActivity::class.java).also { video ->
            waitUntil { video.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 0 }
        }
    }

    fun VideoActivity.play(row: Int) = findViewById<RecyclerView>(R.id.recycler_view).row(row).performClick()

    val VideoActivity.player get() = findViewById<AliyunVodPlayerView>(R.id.video_view)

    /** The album turns paid, valid for a year from now, and its paid video in the row plays. */
    fun VideoActivity.showsPaidAndPlays(row: Int) {
        waitUntil { !findViewById<View>(R.id.button_buy).isEnabled }
        assertEquals("已购买", text(R.id.button_buy))
        val until = DoTime.DATE_FORMAT.format(Date(System.currentTimeMillis() + 365 * DoTime.MS_OF_DAY))
        assertEquals("有效期至$until", text(R.id.text_valid))
        play(row)
        waitUntil { player.isPlaying }
    }

    /** Signs a new user in and waits for the paid list that the login loads. */
    fun signIn() {
        register()
        waitUntil { shadowOf(Looper.getMainLooper()).idle(); !Data.isLoadingPaidRes }
    }

    /** Posts a request body straight to the API server replacement. */
    fun post(path: String, body: ByteArray, headers: Map<String, String> = emptyMap()): ApiResponse {
        val c = URL(System.getProperty("com.mivibex.taijijiaoxue.API_PATH") + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        headers.forEach(c::setRequestProperty)
        c.outputStream.use { it.write(body) }
        return c.inputStream.use { ApiResponse.parseFrom(it) }
    }

    /** The signed-in user buys a resource on the server: the order is signed, then paid in billing. */
    fun buy(uniqueId: Long) {
        val order = post("pay/sign_alipay_res_order.php", ProtoData.SignAlipayResOrder.newBuilder()
            .setUserId(Data.user!!.id).setResUniqueId(uniqueId).build().toByteArray())
        val id = ProtoData.SignAlipayResp.parseFrom(order.respProto).orderId
        server.billing = Predicate { it == id }
        try {
            assertEquals(200, post("pay/pay_success.php", ProtoData.PaySuccess.newBuilder().setOrderId(id).build().toByteArray()).code)
        } finally {
            server.billing = Predicate { false }
        }
    }
}
