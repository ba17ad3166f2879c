/*
 * Builds protobuf payment requests, sends them through a lazily created Retrofit PayService and
 * returns streams of response bytes. Each call encodes its message as an application/x-protobuf
 * body. It then composes networkApiScheduler with the caller's lifecycle provider, which turns the
 * Retrofit response stream into the ByteArray stream returned.
 */
package com.mivibex.taijijiaoxue.server

import com.mivibex.taijijiaoxue.MyApp
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.server.ResponseObserver.Companion.networkApiScheduler
import com.mivibex.zixibox.protobuf.ProtoData.PaySuccess
import com.mivibex.zixibox.protobuf.ProtoData.SignAlipayResOrder
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.android.ActivityEvent
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody

class PayApiClient {
    companion object {
        /**
         * Created on first use, so MyApp.retrofit must be ready before the first payment call is
         * made.
         */
        private val payService: PayService by lazy { MyApp.retrofit.create(PayService::class.java) }

        fun signAlipayResOrder(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            resUniqueId: Long
        ): Observable<ByteArray> {
            val protoRequest = SignAlipayResOrder.newBuilder().also {
                // Requires a logged-in user: if Data.user is null, the !! throws
                // NullPointerException at call time, before any Observable is returned.
                it.userId = Data.user!!.id
                it.resUniqueId = resUniqueId
            }.build()
            val protoRequestBody = RequestBody.create(
                MediaType.parse("application/x-protobuf"),
                protoRequest.toByteArray()
            )
            return payService.signAlipayResOrder(protoRequestBody)
                .compose(networkApiScheduler(lifecycleProvider))
        }

        fun paySuccess(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            orderId: String
        ): Observable<ByteArray> {
            val protoRequest = PaySuccess.newBuilder().also {
                // Only the order id is sent; unlike signAlipayResOrder, no user id is taken from
                // Data.user, so this call does not touch the logged-in user.
                it.orderId = orderId
            }.build()
            val protoRequestBody = RequestBody.create(
                MediaType.parse("application/x-protobuf"),
                protoRequest.toByteArray()
            )
            return payService.paySuccess(protoRequestBody)
                .compose(networkApiScheduler(lifecycleProvider))
        }
    }
}
