/*
 * Holds process-wide state in a companion object: file paths, the resource list, the signed-in
 * user and that user's paid resources. initialize works only once: it builds paths under the app
 * files directory, loads login info and reads the encrypted resource list file into resourceList.
 * updatePaidRes first fills paidRes from a per-user DoCache entry, then refreshes it from the
 * server. It caches the reply and broadcasts ACTION_PAID_RES_LOADED.
 */
package com.mivibex.taijijiaoxue.data

import android.content.Context
import android.content.Intent
import com.mivibex.taijijiaoxue.MyApp
import com.mivibex.taijijiaoxue.server.AuthResponseObserver
import com.mivibex.taijijiaoxue.server.ResApiClient
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoCache
import com.mivibex.utility.tool.DoFile
import com.mivibex.utility.tool.DoTime
import com.mivibex.utility.tool.DoToast
import com.mivibex.zixibox.protobuf.ProtoData
import com.mivibex.zixibox.protobuf.ProtoUser
import java.io.File

class Data {
    companion object {
        lateinit var fileDir: String
        lateinit var resListPath: String
        lateinit var sigPath: String
        lateinit var assetDir: String
        lateinit var aliEncPath: String
        lateinit var resourceList: ArrayList<StudyRes>
        var paidRes = ArrayList<StudyRes>(10)
        var user: User? = null
        const val PAID_RES = "paid_res"
        var isLoadingPaidRes = false
        const val ACTION_PAID_RES_LOADED =
            "com.mivibex.taijijiaoxue.data.Data.ACTION_PAID_RES_LOADED"
        /**
         * Set at the start of initialize, so a repeated call returns at once; BaseActivity checks
         * it to send users to the splash screen.
         */
        var isInitialized = false
        const val CHAPTER_QUESTIONS = "chapter_questions"
        fun initialize(context: Context) {
            if (isInitialized) return
            isInitialized = true
            fileDir = context.filesDir.absolutePath
            resListPath = fileDir + File.separator + "res_list"
            sigPath = fileDir + File.separator + "user_sig"
            assetDir = fileDir + File.separator + "asset"
            aliEncPath = assetDir + File.separator +
                    "4900ea8f0cd0d28f2566d55891be2c00aa52e542"
            resourceList = ArrayList(10)
            User.loadLoginInfo()
            // If the file is missing, resourceList stays empty; a failure while parsing is only
            // printed, and any entries already added are kept.
            val bytes = DoFile.loadEncryptFileBuf(resListPath, true)
            if (bytes != null) {
                try {
                    val resList = ProtoData.ResList.parseFrom(bytes)
                    for (resource in resList.resourceList) {
                        resourceList.add(StudyRes.create(resource))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            DoCache.getInstance()
        }

        fun updatePaidRes() {
            // Stops overlapping requests; doFinally clears the flag when the request ends or is
            // disposed.
            if (isLoadingPaidRes) return
            isLoadingPaidRes = true
            // Show the cached list for this user until the server responds
            if (paidRes.size == 0) {
                // The key is PAID_RES followed by the user id, so user 42 reads paid_res42; a
                // signed-in user is required.
                val cache = DoCache.getInstance().getBytes(PAID_RES + user!!.id)
                if (cache != null) {
                    val paidResList = ProtoData.ResList.parseFrom(cache)
                    for (resource in paidResList.resourceList) {
                        paidRes.add(StudyRes.create(resource))
                    }
                }
            }
            ResApiClient.getPaidRes()
                .doFinally { isLoadingPaidRes = false }
                .subscribe(object : AuthResponseObserver() {
                    override fun onAuthResponse(apiResponse: ProtoUser.ApiResponse) {
                        // On error the toast uses the mapped code text, or the server message if
                        // there is none, and paidRes stays unchanged.
                        if (apiResponse.code != ResponseObserver.SUCCESS) {
                            DoToast.showLongToast(
                                ResponseObserver.getCodeString(apiResponse.code)
                                    ?: apiResponse.message
                            )
                        } else {
                            // Storing the bytes runs on the executor, while paidRes is replaced
                            // right here.
                            MyApp.executorService.execute {
                                DoCache.getInstance().put(
                                    PAID_RES + user!!.id,
                                    apiResponse.respProto.toByteArray(),
                                    DoTime.SEC_OF_WEEK
                                )
                            }
                            paidRes.clear()
                            val paidResList =
                                ProtoData.ResList.parseFrom(apiResponse.respProto)
                            for (resource in paidResList.resourceList) {
                                paidRes.add(StudyRes.create(resource))
                            }
                        }
                        // Sent after success and after failure alike, so listeners must read
                        // paidRes and not assume it changed.
                        DoApp.context.sendBroadcast(Intent(ACTION_PAID_RES_LOADED))
                    }
                })
        }
    }
}
