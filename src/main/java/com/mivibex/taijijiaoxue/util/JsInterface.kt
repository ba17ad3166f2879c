/*
 * Gives a WebView page methods it can call: implementers supply onReturn to take protobuf bytes
 * back from the page, while default methods pass the current user and device info as Base64
 * strings, the results of User.getPwd and User.getSign as hex, and response message text.
 */
package com.mivibex.taijijiaoxue.util

import android.util.Base64
import android.webkit.JavascriptInterface

import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.utility.tool.DoString
import com.mivibex.zixibox.protobuf.ProtoUser
import com.google.protobuf.InvalidProtocolBufferException

/**
 * 用于WebView与JavaScript交互
 */
interface JsInterface {
    /**
     * 返回数据
     */
    @JavascriptInterface
    @Throws(InvalidProtocolBufferException::class)
    fun onReturn(probuf: ByteArray)

    /**
     * 当前用户的Protobuf数据，以Base64编码传给JavaScript
     */
    @JavascriptInterface
    fun getUser() = Data.user?.toProbuf()?.toByteArray().bytesToJsString()

    @JavascriptInterface
    fun getDeviceInfo() = ResponseObserver.deviceInfo.toByteArray().bytesToJsString()

    /**
     * A null array gives an empty string; Base64.DEFAULT breaks long output into lines.
     */
    fun ByteArray?.bytesToJsString(): String =
        this?.let { Base64.encodeToString(it, Base64.DEFAULT) } ?: ""

    @JavascriptInterface
    fun getPwd(password: String): String = DoString.bytesToHex(User.getPwd(password))

    @JavascriptInterface
    fun getRespMessage(code: Int, defaultStr: String) =
        ResponseObserver.getCodeString(code) ?: defaultStr

    /**
     * The full array length is passed as the size, so the whole array is signed.
     */
    @JavascriptInterface
    fun getSign(bytes: ByteArray, time: Long, userId: Long): String =
        DoString.bytesToHex(User.getSign(bytes, bytes.size, time, userId))
}
