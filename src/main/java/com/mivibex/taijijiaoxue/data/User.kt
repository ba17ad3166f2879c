/*
 * Models the signed-in user, mapped to and from the ProtoUser.User protobuf, and its companion
 * manages the session held in Data.user. login builds the User, passes its id and sig to
 * nativeLogin and can persist it: saveToDisk puts the id in shared preferences and writes the
 * encrypted proto to Data.sigPath plus that id. At startup, loadLoginInfo reads that id, reloads
 * the file and restores the session, without saving again, while the signature is unexpired.
 * logout sets the stored id to -1, clears Data.user and broadcasts ACTION_USER_LOGOUT.
 */
package com.mivibex.taijijiaoxue.data

import android.content.Context
import android.content.Intent
import com.mivibex.taijijiaoxue.server.ResponseObserver
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoFile
import com.mivibex.utility.tool.DoString
import com.mivibex.zixibox.protobuf.ProtoUser
import java.util.Date

class User(proto: ProtoUser.User? = null) {
    companion object {
        const val ROLE_USER = 10
        const val ROLE_AUTHOR = 20 // 创作者权限
        const val ROLE_AGENT = 30 // 代理商权限
        const val ROLE_ADMIN = 99

        const val ACTION_USER_LOGIN = "com.mivibex.taijijiaoxue.data.User.ACTION_USER_LOGIN"
        const val ACTION_USER_LOGOUT = "com.mivibex.taijijiaoxue.data.User.ACTION_USER_LOGOUT"

        external fun nativeInit(ctx: Context)
        external fun getSign(protoBuffer: ByteArray, protoBufferLen: Int, time: Long, uid: Long): ByteArray
        external fun getPwd(password: String): ByteArray
        external fun nativeLogin(uid: Long, sig: String)

        /**
         * Holds the id of the last saved user; -1 means none, so loadLoginInfo returns early.
         */
        private const val PREF_KEY_USER_ID = "com.mivibex.taijijiaoxue.data.User.PREF_KEY_USER_ID" // Long
        const val PREF_KEY_DEVICE_INFO = "com.mivibex.taijijiaoxue.data.User.PREF_KEY_DEVICE_INFO" // string
        /**
         * Data.user is replaced before nativeLogin runs; the sig passed is empty once sigExpire
         * has passed, because of its getter.
         */
        fun login(proto: ProtoUser.User, saveToDisk: Boolean = true) {
            Data.user = User(proto)
            Data.user!!.run {
                nativeLogin(this.id, this.sig)
            }
            if(saveToDisk) {
                Data.user?.saveToDisk()
            }
        }
        fun logout() {
            DoApp.sharedPref.edit().putLong(User.PREF_KEY_USER_ID, -1).apply()
            Data.user = null
            DoApp.context.sendBroadcast(Intent(User.ACTION_USER_LOGOUT))
        }
        fun loadLoginInfo() { // APP 启动后，在此方法内自动登录
            var id: Long = DoApp.sharedPref.getLong(User.PREF_KEY_USER_ID, -1)
            if(id < 0) {
                return
            }
            // The path matches the one saveToDisk writes; a null buffer ends the restore with no
            // login.
            val protoBytes = DoFile.loadEncryptFileBuf(Data.sigPath + id, true) ?: return
            try {
                val buf: ProtoUser.User = ProtoUser.User.parseFrom(protoBytes)
                // An expired signature is not restored; parse failures are only printed.
                if(buf.sigExpire > System.currentTimeMillis()) {
                    login(buf, false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Without a proto the id is -1, the same value the preferences use for no user.
     */
    var id: Long = proto?.id ?: -1
    var name = proto?.name ?: ""
    /**
     * The proto's mobile is a string, so these defaults hold until init parses it through
     * setMobile; a blank string keeps nation 86 and number 0.
     */
    var mobile: Long = 0
    var mobileNation: Int = 86
    var email = proto?.email ?: ""
    var nickName = proto?.nickName ?: ""
    var realName = proto?.realName ?: ""
    var portrait = proto?.portrait ?: ""
    var sex: Int = proto?.sex ?: 0
    var birthday = Date(proto?.birthday ?: 0L)
    var wechat = proto?.wechat ?: ""
    var role: Int = proto?.role ?: 0
    var organization = Organization(proto?.organization)
    var alipay: String = proto?.alipay ?: ""
    var sigExpire: Long = proto?.sigExpire ?: 0
    var sig: String = proto?.sig ?: ""
        get(){
            // Only an unexpired sig is returned, so toProbuf and saveToDisk also see an empty sig
            // once the session has expired.
            if(sigExpire > System.currentTimeMillis())
                return field
            return ""
        }

    init {
        setMobile(proto?.mobile)
    }

    /**
     * Expects "nation-number": "86-1234567" gives mobileNation 86 and mobile 1234567; null or
     * blank input changes nothing.
     */
    fun setMobile(mobileStr: String?) {
        if(mobileStr.isNullOrBlank()) {
            return
        }
        mobileStr!!.split("-").run {
            mobileNation = this[0].toInt()
            mobile = this[1].toLong()
        }
    }

    /**
     * Builds the same "nation-number" form that setMobile parses, so a saved proto reads back to
     * the same fields.
     */
    fun mobileStr(): String {
        return "$mobileNation-$mobile"
    }

    fun toProbuf(): ProtoUser.User {
        // Inside run the builder is the receiver, so this@User is needed to read the User's fields
        // instead of the builder's getters.
        return ProtoUser.User.newBuilder().run {
            setId(this@User.id)
            setName(this@User.name)
            setMobile(mobileStr())
            setEmail(this@User.email)
            setNickName(this@User.nickName)
            setRealName(this@User.realName)
            setPortrait(this@User.portrait)
            setSex(this@User.sex)
            setBirthday(this@User.birthday.time)
            setWechat(this@User.wechat)
            setRole(this@User.role)
            setOrganization(this@User.organization.toProbuf())
            setAlipay(this@User.alipay)
            setSig(this@User.sig)
            setSigExpire(this@User.sigExpire)
            build()
        }
    }

    fun saveToDisk() {
        // Within run, id is the built proto's id, which equals this user's id.
        toProbuf().run {
            DoApp.sharedPref.edit()
                .putLong(User.PREF_KEY_USER_ID, id)
                .putString(User.PREF_KEY_DEVICE_INFO, DoString.bytesToHex(ResponseObserver.deviceInfo.toByteArray()))
                .apply()
            try {
                // A failed write is only printed; the preference id has already been applied by
                // then.
                DoFile.saveEncryptBufToFile(Data.sigPath + id, toByteArray(), true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun toString(): String {
        // 按昵称、姓名、手机号依次尝试转化为用户名
        return if(!nickName.isBlank()) {
            nickName
        } else if (!realName.isBlank()){
            realName
        } else {
            DoString.mosaicMobile(mobile)
        }
    }
}
