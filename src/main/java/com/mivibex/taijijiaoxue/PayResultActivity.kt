/*
 * Shows a finished payment's title, order id and price, all read from static fields on
 * PaymentActivity, so those must be set before this screen starts. The price fills the CNY format
 * string, and the finish button closes the screen.
 */
package com.mivibex.taijijiaoxue

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mivibex.taijijiaoxue.baseclass.BaseActivity

class PayResultActivity : BaseActivity() {

    override fun loadLayout() {
        setContentView(R.layout.activity_pay_result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.text_pay_title).text =
            PaymentActivity.goods.payTitle
        findViewById<TextView>(R.id.text_order_id).text = PaymentActivity.orderId
        findViewById<TextView>(R.id.text_price).text =
            getString(R.string.CNY).format(PaymentActivity.finalPrice)
    }

    fun onFinishClicked(v: View) {
        finish()
    }
}
