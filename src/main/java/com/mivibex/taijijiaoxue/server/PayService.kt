/*
 * Retrofit declarations for the two payment endpoints; each posts a protobuf body and yields the
 * whole Response, with paths resolved against the Retrofit base URL.
 */
package com.mivibex.taijijiaoxue.server

import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface PayService {
    @POST("pay/sign_alipay_res_order.php")
    fun signAlipayResOrder(@Body protoRequestBody: RequestBody): Observable<Response<ResponseBody>>

    @POST("pay/pay_success.php")
    fun paySuccess(@Body protoRequestBody: RequestBody): Observable<Response<ResponseBody>>
}
