/*
 * Checks how a lost session is handled. A rejected signature logs the user out, every open screen
 * reacts, and the logout persists into a new process. Codes 4305 and 4306 log out without reaching
 * the observer, while 4207 and an error with no message still reach the caller.
 */
package com.mivibex.taijijiaoxue

import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.server.ApiResponseObserver
import com.mivibex.taijijiaoxue.server.AuthResponseObserver
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.zixibox.protobuf.ProtoUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionEndTest : UserTestBase() {
    @Test
    fun aWrongSigLogsOutAndEveryOpenScreenReacts() {
        val main = launch()
        register()
        val user = open(UserActivity::class.java)
        val paid = open(PaidActivity::class.java)
        waitUntil { !Data.isLoadingPaidRes && main.text(R.id.text_name) == Data.user.toString() }
        // Replacing the sig makes the next request fail, and that failure must log the user out.
        Data.user!!.sig = "0".repeat(32)
        Data.updatePaidRes()
        waitUntil { Data.user == null }
        waitUntil { main.text(R.id.text_name) == str(R.string.click_to_login) && user.isFinishing && paid.isFinishing }
        newProcess()
        Data.initialize(app)
        assertNull(Data.user)
    }

    @Test
    fun sessionCodesLogOutAndOtherCodesReachTheCaller() {
        for (code in listOf(4305, 4306, 4207)) {
            // Each round starts with a user logged in, so a logout can be seen.
            User.login(ProtoUser.User.newBuilder().setId(1).setMobile("86-" + newMobile()).build(), false)
            var reached = false
            object : AuthResponseObserver() {
                override fun onAuthResponse(apiResponse: ProtoUser.ApiResponse) { reached = true }
            }.onNext(ProtoUser.ApiResponse.newBuilder().setCode(code).build().toByteArray())
            // Only 4207 reaches onAuthResponse and keeps the user logged in.
            assertEquals(code == 4207, reached)
            assertEquals(code == 4207, Data.user != null)
        }
        var failed: ProtoUser.ApiResponse? = null // an error with no message reaches the caller too
        object : ApiResponseObserver() {
            override fun onResponse(apiResponse: ProtoUser.ApiResponse) { failed = apiResponse }
        }.onError(IllegalStateException())
        waitUntil { failed?.code == ResponseObserver.ERROR_UNKNOW }
    }
}
