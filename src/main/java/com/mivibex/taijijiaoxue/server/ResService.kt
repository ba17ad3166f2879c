/*
 * Retrofit declarations for the resource endpoints; every method posts a request body and returns
 * the whole Retrofit Response rather than only the body.
 */
package com.mivibex.taijijiaoxue.server

import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

@JvmSuppressWildcards
interface ResService {
    @POST("res/get_paid_res.php")
    fun getPaidRes(@Body protoRequestBody: RequestBody): Observable<Response<ResponseBody>>

    @POST("res/get_res_list.php")
    fun getResList(@Body protoRequestBody: RequestBody): Observable<Response<ResponseBody>>

    @POST("res/video/get_video.php")
    fun getVideo(@Body protoRequestBody: RequestBody): Observable<Response<ResponseBody>>

    /**
     * The header map supplies the time and sign headers built in ResApiClient.getVideoAuth.
     */
    @POST("res/video/get_video_auth.php")
    fun getVideoAuth(
        @HeaderMap headers: Map<String, String>,
        @Body protoRequestBody: RequestBody
    ): Observable<Response<ResponseBody>>

    @POST("res/paper/get_chapter_question.php")
    fun getQuestions(@Body protoRequestBody: RequestBody): Observable<Response<ResponseBody>>
}
