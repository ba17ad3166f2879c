/*
 * Tests the payment screen reached from an album's buy button. It checks the price breakdown, a
 * successful Alipay payment confirmed by the server, failures that buy nothing, and goods with no
 * discount. ShadowPayTask.pays decides whether the pay call succeeds, and server.billing decides
 * which order ids the server reports as paid. Both are static switches, so unpaid() resets them
 * after every test.
 */
package com.mivibex.taijijiaoxue

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.StudyRes
import com.mivibex.utility.tool.DoTime
import com.mivibex.zixibox.protobuf.ProtoData.Resource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.function.Predicate

class PaymentTest : ShopTest() {
    @After
    fun unpaid() {
        ShadowPayTask.pays = false
        // Predicate { false } makes the server treat every order as unpaid.
        server.billing = Predicate { false }
    }

    /**
     * Launches, signs in, opens the first album, taps buy and confirms the dialog, then returns
     * the album screen and the payment screen it started.
     */
    private fun pay(): Pair<VideoActivity, PaymentActivity> {
        val main = launch()
        signIn()
        val album = openAlbum(main, 0)
        album.tap(R.id.button_buy)
        dialog().ok()
        return album to next(album, PaymentActivity::class.java)
    }

    private fun PaymentActivity.payAndWait(): String {
        // The result text is cleared first, so the wait only ends on this attempt's result.
        findViewById<TextView>(R.id.text_pay_result).text = ""
        startPay(View(this))
        waitUntil { text(R.id.text_pay_result).isNotEmpty() }
        return text(R.id.text_pay_result)
    }

    /**
     * Builds each row view from the adapter instead of reading laid-out children, and joins title
     * and value as title|value.
     */
    private fun ListView.row(i: Int) = adapter.getView(i, null, this).run {
        findViewById<TextView>(R.id.text_title).text.toString() + "|" + findViewById<TextView>(R.id.text_value).text
    }

    @Test
    fun paysForTheAlbumAndShowsTheResult() {
        val (album, pay) = pay()
        assertEquals("专辑-陈氏太极拳老架一路", pay.text(R.id.text_title))
        val info = pay.findViewById<ListView>(R.id.list_pay_info)
        assertEquals(2, info.adapter.count)
        // At 8折 the real price is 99.00 × 0.8 = 79.20.
        assertEquals("有效期365天|¥99.00", info.row(0))
        assertEquals("限时折扣|8折", info.row(1))
        assertEquals("¥99.00", pay.text(R.id.text_src_price))
        assertEquals("¥79.20", pay.text(R.id.text_real_price))

        ShadowPayTask.pays = true
        // Only the order this screen created counts as paid.
        server.billing = Predicate { it == PaymentActivity.orderId }
        pay.startPay(View(pay))
        val result = next(pay, PayResultActivity::class.java)
        assertTrue(pay.isFinishing)
        assertEquals("专辑-陈氏太极拳老架一路", result.text(R.id.text_pay_title))
        assertEquals(PaymentActivity.orderId, result.text(R.id.text_order_id))
        assertTrue(PaymentActivity.orderId.isNotEmpty())
        assertEquals("¥79.20", result.text(R.id.text_price))
        // The success broadcast carries the bought album's unique id, and that album is also added
        // to Data.paidRes.
        val sent = shadowOf(app).broadcastIntents.single { it.action == PaymentActivity.ACTION_PAY_SUCCESS }
        assertEquals(1001L, sent.getLongExtra(PaymentActivity.EXTRA_RES_UNIQUE_ID, 0))
        assertTrue(Data.paidRes.any { it.uniqueId == 1001L })

        album.showsPaidAndPlays(2)
    }

    @Test
    fun failuresAreShownAndBuyNothing() {
        val pay = pay().second
        // With pays false, the real PayTask path reports a cancel. With pays true but the server
        // still billing nothing, the server's 4402 unpaid answer is shown and the screen stays
        // open.
        assertTrue(pay.payAndWait().endsWith("：已取消支付"))
        ShadowPayTask.pays = true
        assertEquals("支付失败（4402）：订单未支付", pay.payAndWait())
        assertFalse(pay.isFinishing)
        assertTrue(Data.paidRes.isEmpty())

        // Known Alipay status codes map to fixed messages, and any other code shows the memo
        // passed in.
        assertEquals("订单支付失败", pay.getAlipayResultReason("4000", "x"))
        assertEquals("已取消支付", pay.getAlipayResultReason("6001", "x"))
        assertEquals("网络连接出错", pay.getAlipayResultReason("6002", "x"))
        assertEquals("other", pay.getAlipayResultReason("5000", "other"))
    }

    @Test
    fun undiscountedGoodsShowNoDiscount() {
        Data.initialize(app)
        // A discount of 1 means full price: one info row, a hidden source price, and a real price
        // of 49.00.
        PaymentActivity.goods = StudyRes(Resource.newBuilder().setTitle("t").setPrice(49f).setDiscount(1f).setDuration(DoTime.MS_OF_DAY).build())
        val pay = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        // The part before '-' is empty for this bare resource, while an album shows 专辑 there.
        assertEquals("-t", pay.text(R.id.text_title))
        assertEquals(1, pay.findViewById<ListView>(R.id.list_pay_info).adapter.count)
        assertEquals(View.GONE, pay.findViewById<View>(R.id.text_src_price).visibility)
        assertEquals("¥49.00", pay.text(R.id.text_real_price))
    }
}
