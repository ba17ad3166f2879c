/*
 * Dispatches a WebRet message by its type. A logout calls User.logout. A signature update stores
 * the new sig and expiry in the saved user. Any other type is rebroadcast, with its type and
 * payload as intent extras, to receivers of ACTION_WEB_RET.
 */
package com.mivibex.taijijiaoxue.server

import android.content.Intent
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.utility.tool.DoApp
import com.mivibex.zixibox.protobuf.ProtoUser.RefreshSigResp
import com.mivibex.zixibox.protobuf.ProtoUser.WebRet
import com.google.protobuf.InvalidProtocolBufferException

class WebResult {
    companion object {
        const val ACTION_WEB_RET = "com.mivibex.taijijiaoxue.WebActivity.ACTION_WEB_RET"
        const val EXTRA_RET_TYPE = "com.mivibex.taijijiaoxue.WebActivity.EXTRA_RET_TYPE"
        const val EXTRA_RET_PROTO = "com.mivibex.taijijiaoxue.WebActivity.EXTRA_RET_PROTO"

        const val RET_TYPE_USER_LOGOUT = "USER_LOGOUT"
        const val RET_TYPE_UPDATE_SIG = "UPDATE_SIG"

        /**
         * A malformed UPDATE_SIG payload propagates as InvalidProtocolBufferException before the
         * user is changed.
         */
        @Throws(InvalidProtocolBufferException::class)
        fun handle(webRet: WebRet) {
            when(webRet.type) {
                RET_TYPE_USER_LOGOUT -> {
                    User.logout()
                }

                RET_TYPE_UPDATE_SIG -> {
                    val resp = RefreshSigResp.parseFrom(webRet.retProto)
                    // Requires a logged-in user, because the !! throws if Data.user is null. Both
                    // fields are set before saveToDisk persists them.
                    Data.user!!.apply {
                        sig = resp.sig
                        sigExpire = resp.sigExpire
                    }.saveToDisk()
                }

                else -> {
                    val intent = Intent(ACTION_WEB_RET).apply {
                        putExtra(
                            EXTRA_RET_TYPE,
                            webRet.type
                        )
                        putExtra(
                            EXTRA_RET_PROTO,
                            webRet.retProto
                        )
                    }

                    DoApp.context.sendBroadcast(intent)
                }
            }
        }
    }
}
