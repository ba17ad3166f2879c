/*
 * Declares the user-account HTTP endpoints for Retrofit. Each call returns the raw
 * Response<ResponseBody> as an Observable, so callers can pass it through networkApiScheduler,
 * which checks the status and extracts the body bytes. Paths are relative and resolve against the
 * Retrofit base URL. The caller builds each request body.
 */
package com.mivibex.taijijiaoxue.server

import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface UserService {
    @POST("user/register.php")
    fun register(@Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    @POST("user/login_by_pwd.php")
    fun login(@Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    @POST("user/login_by_wechat.php")
    fun loginByWechat(@Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    /**
     * Endpoints that take a HeaderMap send caller-supplied headers along with the body. The others
     * send only the body.
     */
    @POST("user/bind_wechat.php")
    fun bindWechat(@HeaderMap headers : Map<String, String>, @Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    @POST("user/unbind_wechat.php")
    fun unbindWechat(@HeaderMap headers : Map<String, String>, @Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    @POST("user/get_user_info.php")
    fun getUserInfo(@Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    @POST("user/bind_mobile.php")
    fun bindMobile(@Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    @POST("user/reset_pwd.php")
    fun resetPwd(@Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    @POST("user/get_captcha.php")
    fun getCaptcha(@Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    @POST("user/get_sms_sec_code.php")
    fun getSms(@HeaderMap headers : Map<String, String>, @Body requestBody: RequestBody) : Observable<Response<ResponseBody>>

    /**
     * The only GET call: it has no body, and its path lies outside the user/ directory.
     */
    @GET("get_time")
    fun getTime() : Observable<Response<ResponseBody>>

    @POST("user/refresh_sig.php")
    fun refreshSig(@HeaderMap headers : Map<String, String>, @Body requestBody: RequestBody) : Observable<Response<ResponseBody>>
}
