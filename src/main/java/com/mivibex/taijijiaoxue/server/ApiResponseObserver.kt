/*
 * Turns whatever a request delivers into an ApiResponse before handing it to the subclass's
 * onResponse. Raw bytes are parsed as protobuf and an ApiResponse passes through unchanged. A
 * parse failure or any other type becomes a builder-made response carrying an error code, so
 * onResponse always receives an ApiResponse.
 */
package com.mivibex.taijijiaoxue.server

import com.mivibex.utility.tool.DoApp
import com.mivibex.zixibox.protobuf.ProtoUser.ApiResponse

abstract class ApiResponseObserver : ResponseObserver<Any>() {
    
    override fun success(data: Any) {
        val apiResponse = when (data) {
            is ByteArray -> {
                try {
                    ApiResponse.parseFrom(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Response bytes could not be parsed
                    ApiResponse.newBuilder().also {
                        setBuilderCode(it, ERROR_PROBUF_INVALID)
                    }.build()
                }
            }
            
            is ApiResponse -> data
            
            // Response of an unexpected type
            else -> ApiResponse.newBuilder().also {
                setBuilderCode(it, ERROR_UNSUPPORTED)
            }.build()
        }
        onResponse(apiResponse)
    }
    
    /**
     * Failures are posted through DoApp.runOnMainThread, whereas success calls onResponse directly
     * on whichever thread delivered the data.
     */
    override fun failure(apiResponse: ApiResponse) {
        DoApp.runOnMainThread { onResponse(apiResponse) }
    }
    
    abstract fun onResponse(apiResponse: ApiResponse)
}
