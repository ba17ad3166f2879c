/*
 * Builds protobuf request messages for account actions and sends them through a Retrofit service
 * that is created once, on first use. These actions are SMS codes, registration, password and
 * WeChat login, mobile and WeChat binding, password reset, signature refresh, user info and
 * captcha images. Each method fills a builder from its arguments and often from the current
 * `Data.user`, then serializes it as an `application/x-protobuf` body. It composes the call with a
 * `ResponseObserver` transformer that takes the activity's lifecycle provider. `getSms`,
 * `bindWechat`, `unbindWechat` and `refreshSig` first fetch the server time, then send a time and
 * a hex signature of the body bytes as a map next to the body. Methods that read `Data.user!!`
 * need a logged-in user when they are called.
 */
package com.mivibex.taijijiaoxue.server

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.mivibex.taijijiaoxue.MyApp
import com.mivibex.taijijiaoxue.data.Data
import com.mivibex.taijijiaoxue.data.User
import com.mivibex.utility.tool.DoString
import com.mivibex.zixibox.protobuf.ProtoUser
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.android.ActivityEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

class UserApiClient {
    companion object {
        /**
         * Created lazily on the first access from any method below, so `MyApp.retrofit` must
         * already be set up by then; every later call reuses the same service instance.
         */
        val userService by lazy { MyApp.retrofit.create(UserService::class.java) }

        fun getSms(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            mobile: String,
            type: Int,
            captcha: String? = null
        ): Observable<ByteArray> {
            // The builder is filled here, before the time request starts, and is only read again
            // inside `concatMap`.
            val builder = ProtoUser.GetSms.newBuilder()
            builder.mobile = mobile
            builder.verifyType = type
            // The captcha is only set when non-null, so a null argument leaves the field at its
            // protobuf default instead of setting it.
            captcha?.let { builder.captcha = it }
            builder.deviceInfo = ResponseObserver.deviceInfo

            // The server time from the "date" header is used to sign the request
            return userService.getTime()
                .compose(ResponseObserver.networkScheduler(lifecycleProvider))
                .concatMap {
                    // `getDate` parses the response's date header into a `Date`, and `.time` gives
                    // epoch milliseconds. If the header is missing or cannot be parsed, the time
                    // falls back to 0, and that 0 is still signed and sent as "0".
                    val time = it.headers().getDate("date")?.time ?: 0
                    // These signed bytes and the body built again below come from the same
                    // unchanged builder, so the signature is computed over the same field values
                    // that are sent.
                    val b = builder.build().toByteArray()
                    // Unlike the user-bound calls, which pass `Data.user!!.id`, this signature
                    // passes 0 as the last argument to `User.getSign`; the time goes into the map
                    // as a decimal string.
                    val map = mapOf(
                        "time" to time.toString(),
                        "sign" to DoString.bytesToHex(User.getSign(b, b.size, time, 0))
                    )
                    // `concatMap` maps the single time response to exactly one SMS request, so the
                    // request only runs after the time has arrived, and an error from `getTime`
                    // ends the stream without sending it.
                    userService.getSms(
                        map,
                        RequestBody.create(
                            MediaType.parse("application/x-protobuf"),
                            builder.build().toByteArray()
                        )
                    )
                        .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
                }
        }

        /**
         * Sends only the body, with no time or signature map.
         */
        fun register(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            mobile: String,
            secCode: Int,
            password: String
        ): Observable<ByteArray> {
            val builder = ProtoUser.RegisterByPwd.newBuilder()
            builder.mobile = mobile
            builder.secCode = secCode
            // The password field carries the hex encoding of `User.getPwd(password)`, not the raw
            // argument; `bindMobile`, `login` and `resetPwd` encode the password the same way.
            builder.password = DoString.bytesToHex(User.getPwd(password))
            builder.deviceInfo = ResponseObserver.deviceInfo

            return userService.register(
                RequestBody.create(
                    MediaType.parse("application/x-protobuf"),
                    builder.build().toByteArray()
                )
            )
                .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
        }

        fun bindMobile(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            mobile: String,
            secCode: Int,
            password: String,
            captcha: String?
        ): Observable<ByteArray> {
            val builder = ProtoUser.BindMobile.newBuilder()
            // Throws `NullPointerException` right away, before any request is made, if no user is
            // stored in `Data.user`.
            builder.userId = Data.user!!.id
            builder.mobile = mobile
            builder.secCode = secCode
            builder.password = DoString.bytesToHex(User.getPwd(password))
            // Like in `getSms`, a null captcha leaves the field unset.
            captcha?.let { builder.captcha = it }
            builder.deviceInfo = ResponseObserver.deviceInfo

            return userService.bindMobile(
                RequestBody.create(
                    MediaType.parse("application/x-protobuf"),
                    builder.build().toByteArray()
                )
            )
                .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
        }

        /**
         * Sends `forceBind` as given and the stored session `sig`. It signs the body with the
         * current user's id, following the same time-then-request order as `getSms`.
         */
        fun bindWechat(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            code: String?,
            wechatId: String?,
            forceBind: Boolean
        ): Observable<ByteArray> {
            val builder = ProtoUser.BindWechat.newBuilder()
            builder.userId = Data.user!!.id
            // A non-null `code` takes precedence, and `wechatId` is only used when `code` is null;
            // the two are never both set.
            if (code != null)
                builder.wechatCode = code
            else
                builder.wechatId = wechatId
            builder.forceBind = forceBind
            builder.sig = Data.user!!.sig

            return userService.getTime()
                .compose(ResponseObserver.networkScheduler(lifecycleProvider))
                .concatMap {
                    val time = it.headers().getDate("date")?.time ?: 0
                    val b = builder.build().toByteArray()
                    val map = mapOf(
                        "time" to time.toString(),
                        "sign" to DoString.bytesToHex(User.getSign(b, b.size, time, Data.user!!.id))
                    )
                    userService.bindWechat(
                        map,
                        RequestBody.create(
                            MediaType.parse("application/x-protobuf"),
                            builder.build().toByteArray()
                        )
                    )
                        .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
                }
        }

        /**
         * Identifies the user only by id and `sig`; unlike `bindWechat` and `refreshSig`, no
         * device info or other fields are added before signing.
         */
        fun unbindWechat(
            lifecycleProvider: LifecycleProvider<ActivityEvent>
        ): Observable<ByteArray> {
            val builder = ProtoUser.UnBindWechat.newBuilder()
            builder.userId = Data.user!!.id
            builder.sig = Data.user!!.sig

            return userService.getTime()
                .compose(ResponseObserver.networkScheduler(lifecycleProvider))
                .concatMap {
                    val time = it.headers().getDate("date")?.time ?: 0
                    val b = builder.build().toByteArray()
                    val map = mapOf(
                        "time" to time.toString(),
                        "sign" to DoString.bytesToHex(User.getSign(b, b.size, time, Data.user!!.id))
                    )
                    userService.unbindWechat(
                        map,
                        RequestBody.create(
                            MediaType.parse("application/x-protobuf"),
                            builder.build().toByteArray()
                        )
                    )
                        .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
                }
        }

        /**
         * Returns a decoded image rather than raw bytes, and sends no time or signature.
         */
        fun getCaptcha(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            mobile: String
        ): Observable<Bitmap> {
            val builder = ProtoUser.GetCaptcha.newBuilder()
            builder.mobile = mobile
            return userService.getCaptcha(
                RequestBody.create(
                    MediaType.parse("application/x-protobuf"),
                    builder.build().toByteArray()
                )
            )
                .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
                .observeOn(Schedulers.io())
                .map {
                    // If the bytes are not a decodable image, `decodeByteArray` returns null,
                    // which RxJava 2 rejects inside `map`, so the stream ends with an error.
                    BitmapFactory.decodeByteArray(it, 0, it.size)
                }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Unlike `register` and `resetPwd`, no device info is set on this login request.
         */
        fun login(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            mobile: String,
            password: String,
            captcha: String? = null
        ): Observable<ByteArray> {
            val builder = ProtoUser.LoginByPwd.newBuilder()
            builder.mobile = mobile
            builder.password = DoString.bytesToHex(User.getPwd(password))
            captcha?.let { builder.captcha = it }
            return userService.login(
                RequestBody.create(
                    MediaType.parse("application/x-protobuf"),
                    builder.build().toByteArray()
                )
            )
                .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
        }

        /**
         * The WeChat code is the only credential; the request is sent without a signature map.
         */
        fun loginByWechat(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            code: String
        ): Observable<ByteArray> {
            val builder = ProtoUser.LoginByWechat.newBuilder()
            builder.wechatCode = code
            builder.deviceInfo = ResponseObserver.deviceInfo
            return userService.loginByWechat(
                RequestBody.create(
                    MediaType.parse("application/x-protobuf"),
                    builder.build().toByteArray()
                )
            )
                .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
        }

        /**
         * Same fields as `register`, sent to the reset endpoint; the new password is encoded with
         * `User.getPwd` before sending.
         */
        fun resetPwd(
            lifecycleProvider: LifecycleProvider<ActivityEvent>,
            mobile: String,
            secCode: Int,
            password: String
        ): Observable<ByteArray> {
            val builder = ProtoUser.ResetPwd.newBuilder()
            builder.mobile = mobile
            builder.secCode = secCode
            builder.password = DoString.bytesToHex(User.getPwd(password))
            builder.deviceInfo = ResponseObserver.deviceInfo
            return userService.resetPwd(
                RequestBody.create(
                    MediaType.parse("application/x-protobuf"),
                    builder.build().toByteArray()
                )
            )
                .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
        }

        /**
         * Sends the current `sig` with device info and signs the body with the user id, using the
         * same server-time flow as `bindWechat`.
         */
        fun refreshSig(
            lifecycleProvider: LifecycleProvider<ActivityEvent>
        ): Observable<ByteArray> {
            val builder = ProtoUser.RefreshSig.newBuilder()
            builder.userId = Data.user!!.id
            builder.sig = Data.user!!.sig
            builder.deviceInfo = ResponseObserver.deviceInfo

            return userService.getTime()
                .compose(ResponseObserver.networkScheduler(lifecycleProvider))
                .concatMap {
                    val time = it.headers().getDate("date")?.time ?: 0
                    val b = builder.build().toByteArray()
                    val map = mapOf(
                        "time" to time.toString(),
                        "sign" to DoString.bytesToHex(User.getSign(b, b.size, time, Data.user!!.id))
                    )
                    userService.refreshSig(
                        map,
                        RequestBody.create(
                            MediaType.parse("application/x-protobuf"),
                            builder.build().toByteArray()
                        )
                    )
                        .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
                }
        }

        /**
         * Sends only the user id and `sig`, without a signature map.
         */
        fun getUserInfo(
            lifecycleProvider: LifecycleProvider<ActivityEvent>
        ): Observable<ByteArray> {
            val builder = ProtoUser.GetUserInfo.newBuilder()
            builder.userId = Data.user!!.id
            builder.sig = Data.user!!.sig

            return userService.getUserInfo(
                RequestBody.create(
                    MediaType.parse("application/x-protobuf"),
                    builder.build().toByteArray()
                )
            )
                .compose(ResponseObserver.networkApiScheduler(lifecycleProvider))
        }
    }
}
