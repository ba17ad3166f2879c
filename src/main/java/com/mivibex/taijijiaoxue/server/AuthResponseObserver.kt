/*
 * Responses coded SIG_WRONG or SIG_EXPIRED log the user out through User.logout and never reach
 * onAuthResponse; every other code is passed on to onAuthResponse unchanged.
 */
package com.mivibex.taijijiaoxue.server

import com.mivibex.taijijiaoxue.data.User
import com.mivibex.zixibox.protobuf.ProtoUser.ApiResponse

abstract class AuthResponseObserver : ApiResponseObserver() {
    
    override fun onResponse(apiResponse: ApiResponse) {
        // These codes end the user's session
        when (apiResponse.code) {
            SIG_WRONG -> {
                User.logout()
            }
            
            SIG_EXPIRED -> {
                User.logout()
            }
            
            else -> onAuthResponse(apiResponse)
        }
    }
    
    abstract fun onAuthResponse(apiResponse: ApiResponse)
}
