/*
 * Shows a checkout screen for the goods object held in the companion, then runs an Alipay payment
 * when startPay is called. onCreate fills a price-detail list through updatePayInfo and
 * updatePrice, and a single-row payment-type list. startPay chains three steps: get a signed order
 * from the server, run PayTask.payV2, then report the order as paid to the server. A shared
 * progressDialog tracks each stage. The companion fields goods, orderId and finalPrice are static
 * state shared by these steps.
 */
package com.mivibex.taijijiaoxue

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.mivibex.taijijiaoxue.baseclass.BaseActivity
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.StudyRes
import com.mivibex.taijijiaoxue.server.ApiResponseObserver
import com.mivibex.taijijiaoxue.server.PayApiClient
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoString
import com.mivibex.zixibox.protobuf.ProtoData
import com.mivibex.zixibox.protobuf.ProtoUser
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_payment.*
import org.json.JSONObject

class PaymentActivity : BaseActivity() {
    companion object {
        /**
         * Broadcast sent after a StudyRes payment succeeds; EXTRA_RES_UNIQUE_ID carries that
         * resource's uniqueId.
         */
        const val ACTION_PAY_SUCCESS = "com.mivibex.zixibox.PaymentActivity.ACTION_PAY_SUCCESS"
        const val EXTRA_RES_UNIQUE_ID = "com.mivibex.zixibox.PaymentActivity.EXTRA_RES_UNIQUE_ID"
        /**
         * Must be assigned before this activity is created. onCreate reads it at once, and an
         * unset lateinit throws UninitializedPropertyAccessException.
         */
        lateinit var goods: Goods

        /**
         * Set from the signed order only when the payment status is accepted. The second concatMap
         * in startPay reads it to confirm payment with the server.
         */
        var orderId = ""
        /**
         * Overwritten by updatePrice during onCreate, so this starting value is not shown while
         * the screen is built normally.
         */
        var finalPrice = 9999.0f
    }

    /**
     * payDiscount works as a price multiplier: finalPrice = payPrice * payDiscount, and any value
     * below 1 adds a discount row and a struck-through original price. payItemType decides what
     * happens after the server confirms payment.
     */
    interface Goods {
        enum class Type {
            StudyRes,
            Donate
        }

        val payTitle: String
        val payPrice: Float
        val payDiscount: Float
        val payDetail: String
        val payItemType: Type
    }

    override fun loadLayout() {
        setContentView(R.layout.activity_payment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ORs in the strike-through flag so the view's existing paint flags are kept; the original
        // price is always drawn crossed out.
        text_src_price.paintFlags = text_src_price.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        text_title.text = goods.payTitle
        updatePayInfo()
        list_pay_info.adapter = PayInfoAdapter()
        list_pay_info.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Runs the clicked row's action if it has one; rows with a null action ignore
                // clicks.
                this@PaymentActivity.payInfoList[position].action?.invoke()
            }
        }
        list_pay_type.adapter = PaymentAdapter()
    }

    /**
     * Rows for PayInfoAdapter, indexed by list position in both getView and the click listener. It
     * is rebuilt from goods by updatePayInfo.
     */
    private var payInfoList = ArrayList<PayInfoItem>(5)

    /**
     * Clears and rebuilds the rows so repeated calls do not duplicate them. It always adds the
     * detail/price row, adds a discount row when payDiscount < 1, then recalculates the totals.
     */
    private fun updatePayInfo() {
        payInfoList.clear()
        payInfoList.add(
            PayInfoItem(
                goods.payDetail,
                String.format(
                    this.getString(R.string.CNY),
                    goods.payPrice
                )
            )
        )
        // A discount of 1 or more adds no discount row; updatePrice applies the same < 1 test to
        // the crossed-out price.
        if (goods.payDiscount < 1) {
            payInfoList.add(
                PayInfoItem(
                    getString(R.string.limit_time_discount), StringBuilder().apply {
                        append(DoString.getDiscountString(goods.payDiscount))
                        append(this@PaymentActivity.getString(R.string.discount))
                    }.toString()
                )
            )
        }
        updatePrice()
    }

    class PayInfoItem(val title: String, val value: String, val action: (() -> Unit)? = null)

    private fun updatePrice() {
        /**
         * Example: payPrice 100.0 and payDiscount 0.8 give 80.0. The original 100.0 is shown
         * struck through, and 80.0 is shown as the real price.
         */
        finalPrice = goods.payPrice * goods.payDiscount
        if (goods.payDiscount < 1) {
            text_src_price.visibility = View.VISIBLE
            text_src_price.text =
                String.format(
                    this@PaymentActivity.getString(R.string.CNY),
                    goods.payPrice
                )
        } else {
            // Without a discount the original price is hidden, and text_real_price shows payPrice
            // * payDiscount alone.
            text_src_price.visibility = View.GONE
        }
        text_real_price.text =
            String.format(
                this@PaymentActivity.getString(R.string.CNY),
                finalPrice
            )
    }

    /**
     * Reads payInfoList directly, so getCount tracks updatePayInfo. getItem and getItemId return
     * placeholders because the click listener indexes the list itself.
     */
    inner class PayInfoAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var layout: RelativeLayout
            // Reuses a recycled row when the ListView supplies one and inflates item_pay_info only
            // otherwise. Both title and value are reset every time, so reused rows show no stale
            // text.
            if (convertView == null) {
                val inflater = LayoutInflater.from(this@PaymentActivity)
                layout = inflater.inflate(R.layout.item_pay_info, null) as RelativeLayout
            } else {
                layout = convertView as RelativeLayout
            }
            val title = layout.findViewById<TextView>(R.id.text_title)
            title.text =
                this@PaymentActivity.payInfoList[position].title
            val value = layout.findViewById<TextView>(R.id.text_value)
            value.text =
                this@PaymentActivity.payInfoList[position].value

            return layout
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return payInfoList.size
        }

    }

    /**
     * Created in startPay before the request chain starts, updated from the chain, and dismissed
     * in onResponse.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Index of the payment-type row whose radio button is checked. It stays 0 here, matching the
     * only row.
     */
    var curSelTypeIndex: Int = 0

    /**
     * Always reports one row, and only position 0 gets the Alipay icon, texts and badge.
     */
    inner class PaymentAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var layout: RelativeLayout
            if (convertView == null) {
                val inflater = LayoutInflater.from(this@PaymentActivity)
                layout = inflater.inflate(R.layout.item_pay_type, null) as RelativeLayout
            } else {
                layout = convertView as RelativeLayout
            }
            val icon = layout.findViewById<ImageView>(R.id.image_icon)
            val imageTitleIcon = layout.findViewById<ImageView>(R.id.image_title_icon)
            val title = layout.findViewById<TextView>(R.id.text_title)
            val detail = layout.findViewById<TextView>(R.id.text_detail)
            val radioPay = layout.findViewById<RadioButton>(R.id.radio_pay)
            if (position == 0) {
                icon.setImageResource(R.drawable.pay_alipay)
                title.setText(R.string.alipay)
                detail.setText(R.string.alipay_message)
                imageTitleIcon.setImageResource(R.drawable.recommend)
            }
            // The tag records the row position; the check state is recomputed from curSelTypeIndex
            // on each getView so recycled rows stay consistent.
            radioPay.tag = position
            radioPay.isChecked = (position == curSelTypeIndex)

            return layout
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return 1
        }

    }

    /**
     * Opens WebActivity on a fixed help page passed through EXTRA_URL.
     */
    fun help(v: View) {
        val detailIntent = Intent(this@PaymentActivity, WebActivity::class.java)
        detailIntent.putExtra(
            WebActivity.EXTRA_URL,
            "https://app.studybox.example/v1/help/index.html"
        )
        this@PaymentActivity.startActivity(detailIntent)
    }

    /**
     * Shows the progress dialog first because every later stage updates it and onResponse
     * dismisses it.
     */
    fun startPay(v: View) {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.creating_order))
        // The order is signed for VideoActivity.videoAlbum.uniqueId; the server replies with
        // serialized ApiResponse bytes.
        PayApiClient.signAlipayResOrder(this@PaymentActivity, VideoActivity.videoAlbum.uniqueId)
            .concatMap {
                // Turns the signing reply into an ApiResponse for the next step. A server failure
                // passes through unchanged; otherwise it yields the payment outcome.
                Observable.create(ObservableOnSubscribe<ProtoUser.ApiResponse> { emitter ->
                    val builder = ProtoUser.ApiResponse.newBuilder()
                    var response: ProtoUser.ApiResponse
                    try {
                        response = ProtoUser.ApiResponse.parseFrom(it)
                        if (response.code == ResponseObserver.SUCCESS) {
                            // Dialog text must be changed on the UI thread because this block runs
                            // on the scheduler from networkScheduler.
                            this@PaymentActivity.runOnUiThread {
                                progressDialog.setMessage(
                                    this@PaymentActivity.getString(
                                        R.string.paying
                                    )
                                )
                            }
                            val alipay =
                                PayTask(this@PaymentActivity)
                            val signAlipayResp = ProtoData.SignAlipayResp.parseFrom(response.respProto)
                            // 调用支付接口，获取支付结果
                            val result = alipay.payV2(
                                signAlipayResp.params,
                                true
                            )
                            // The payV2 result is a JSON string; getString throws if "result" or
                            // "resultStatus" is missing, which the catch turns into ERROR_UNKNOW.
                            val resultJson = JSONObject(result)
                            val resultInfo = resultJson.getString("result")
                            val resultStatus = resultJson.getString("resultStatus")
                            // Statuses 9000, 8000 and 6004, compared ignoring case, count as
                            // success: the orderId is kept and a SUCCESS response is built. Any
                            // other status builds a response carrying only a reason message.
                            if (resultStatus.equals(
                                    "9000",
                                    true
                                )
                                || resultStatus.equals("8000", true)
                                || resultStatus.equals("6004", true)
                            ) {
                                orderId = signAlipayResp.orderId
                                builder.code = ResponseObserver.SUCCESS
                                response = builder.build()
                            } else {
                                // The code is not set here, so this response holds the builder's
                                // default code together with the reason text.
                                builder.message =
                                    getAlipayResultReason(resultStatus, resultInfo)
                                response = builder.build()
                            }
                        }
                    } catch (e: Exception) {
                        // Any parse, SDK or JSON error becomes ERROR_UNKNOW with the exception
                        // message, so the chain still emits one response.
                        e.printStackTrace()
                        builder.code = ResponseObserver.ERROR_UNKNOW
                        builder.message = e.message
                        response = builder.build()
                    }
                    emitter.onNext(response)
                }).compose(
                    ResponseObserver.networkScheduler(
                        this
                    )
                )
            }.concatMap {
                // A failed response is serialized back to bytes, so both branches emit the same
                // byte stream for ApiResponseObserver.
                if (it.code != ResponseObserver.SUCCESS) {
                    Observable.create(ObservableOnSubscribe<ByteArray> { emitter ->
                        emitter.onNext(it.toByteArray())
                    }).compose(
                        ResponseObserver.networkScheduler(
                            this
                        )
                    )
                } else {
                    this@PaymentActivity.runOnUiThread {
                        progressDialog.setMessage(
                            this@PaymentActivity.getString(
                                R.string.checking_pay_result
                            )
                        )
                    }
                    // On success the chain continues with the server-side payment check for the
                    // stored orderId.
                    return@concatMap PayApiClient.paySuccess(
                        this,
                        orderId
                    )
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiResponseObserver() {
                override fun onResponse(apiResponse: ProtoUser.ApiResponse) {
                    // On failure it shows the code plus its known description, or the response
                    // message when getCodeString returns null.
                    if (apiResponse.code != ResponseObserver.SUCCESS) {
                        text_pay_result.text = String.format(
                            getString(R.string.pay_failed_msg), apiResponse.code,
                            ResponseObserver.getCodeString(apiResponse.code)
                                ?: apiResponse.message
                        )
                    } else {
                        when (goods.payItemType) {
                            Goods.Type.StudyRes -> {
                                // The cast assumes StudyRes goods implement StudyRes; any other
                                // type would throw ClassCastException here.
                                val studyResData = goods as StudyRes
                                Data.paidRes.add(studyResData)
                                // Listeners get the resource's uniqueId; the paid list is updated
                                // before the broadcast is sent.
                                this@PaymentActivity.sendBroadcast(Intent(
                                    ACTION_PAY_SUCCESS
                                ).apply {
                                    this.putExtra(EXTRA_RES_UNIQUE_ID, studyResData.uniqueId)
                                })
                                text_pay_result.setText(R.string.pay_success)
                                Data.updatePaidRes()
                                this@PaymentActivity.startActivity(
                                    Intent(
                                        this@PaymentActivity,
                                        PayResultActivity::class.java
                                    )
                                )
                                // Closes checkout after opening PayResultActivity, so going back
                                // skips the paid screen.
                                finish()
                            }
                            Goods.Type.Donate -> {
                            }
                        }
                    }
                    // Dismisses the dialog on every response, success or failure.
                    progressDialog.dismiss()
                }
            })
    }

    /**
     * Maps statuses 4000, 6001 and 6002 to localized messages read through DoApp.context. Any
     * other status returns the SDK's own result text, for example "6001" gives pay_error_6001.
     */
    fun getAlipayResultReason(resultStatus: String, resultInfo: String): String {
        return if (resultStatus.equals(
                "4000",
                true
            )
        ) {
            DoApp.context.getString(R.string.pay_error_4000)
        } else if (resultStatus.equals(
                "6001",
                true
            )
        ) {
            DoApp.context.getString(R.string.pay_error_6001)
        } else if (resultStatus.equals(
                "6002",
                true
            )
        ) {
            DoApp.context.getString(R.string.pay_error_6002)
        } else {
            resultInfo
        }
    }
}
