/*
 * Turns network results into two callbacks and supplies helpers for the request pipeline.
 * Subclasses implement success and failure. onNext forwards each item to success, and onError maps
 * the throwable into an ApiResponse code and message before calling failure. The companion's
 * transformers move the request onto an io thread and turn a non-200 reply into an HttpException,
 * which later reaches onError. They can also tie the stream to an activity's lifecycle.
 */
package com.mivibex.taijijiaoxue.server

import android.os.Build
import com.mivibex.taijijiaoxue.R
import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoCache
import com.mivibex.utility.tool.DoDevice
import com.mivibex.utility.tool.DoRes
import com.mivibex.zixibox.protobuf.ProtoUser.ApiResponse
import com.mivibex.zixibox.protobuf.ProtoUser.DeviceInfo
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

abstract class ResponseObserver<T> : Observer<T> {
    abstract fun success(data: T)
    abstract fun failure(apiResp : ApiResponse)

    override fun onComplete() {
    }

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
        success(t)
    }

    /**
     * Every error becomes an ApiResponse, so failure always receives a code and a message. For
     * example, a 404 reply arrives as an HttpException and is passed on as code 404 with its HTTP
     * reason. A DNS failure and a refused connection both become ERROR_NETWORK.
     */
    override fun onError(e: Throwable) {
        e.printStackTrace()
        val apiResp = ApiResponse.newBuilder()

        if (e is HttpException) {
            apiResp.code = e.code()
            apiResp.message = e.message()
        } else if (e is UnknownHostException) {
            setBuilderCode(apiResp, ERROR_NETWORK)
        } else if (e is ConnectException) {
            setBuilderCode(apiResp, ERROR_NETWORK)
        } else if (e is SocketTimeoutException) {
            setBuilderCode(apiResp, ERROR_TIMEOUT)
        } else {
            apiResp.code = ERROR_UNKNOW
            // An exception without a message yields an empty string, since protobuf builder
            // setters reject null.
            apiResp.message = e.message ?: ""
        }

        failure(apiResp.build())
    }

    companion object {
        /**
         * SUCCESS equals the only HTTP status that networkApiScheduler lets through.
         */
        const val SUCCESS = 200

        const val ERROR_TIMEOUT = 3002
        const val ERROR_NETWORK = 3001
        const val ERROR_SERVER_MAINTENANCES = 3003 //服务器维护
        const val ERROR_UNKNOW = 4001
        const val ERROR_PROBUF_INVALID = 4002
        const val ERROR_USER_CANCEL = 4003
        const val ERROR_AUTH_DENY = 4004    //用户拒绝授权
        const val ERROR_UNSUPPORTED = 4005

        const val PARAM_NULL = 4101
        const val PARAM_INVALID = 4102
        const val PARAM_FORMAT_WRONG = 4103
        const val PARAM_LENGTH_WRONG = 4104
        const val DEVICE_ID_INVALID = 4601

        const val DEVICE_NOT_EXIST = 4602
        const val USER_NOT_EXIST = 4201
        const val USER_PASSWD_WRONG = 4202
        const val USER_ALREADY_REGISTER = 4203
        const val USER_PRIVILEGE_NOT_ENOUGH = 4204
        const val USER_LOGIN_LOCKED = 4205
        const val USER_WECHAT_NOT_BIND = 4206
        const val USER_WECHAT_ALREADY_BIND = 4207
        const val USER_NEW_PWD_SAME_AS_OLD = 4208
        const val WX_SIGN_FAIL = 5101   //微信签名错误
        const val CAPTCHA_WRONG = 4304
        const val SIG_WRONG = 4305
        const val SIG_EXPIRED = 4306
        const val SIG_RISK = 4307   //用户数据有风险
        const val PRICE_WRONG = 4501   //价格与商品状态不符

        const val TRADE_RESP_ERROR = 4701
        const val TRADE_SIGN_ERROR = 4702
        const val TRADE_STATUS_ERROR = 4703

        const val SECURITY_CODE_REQUEST_FREQUENT = 4301
        const val SECURITY_CODE_INVALID = 4302
        const val SECURITY_CODE_WRONG = 4303

        const val ORDER_NOT_EXIST = 4401
        const val ORDER_NOT_PAID = 4402
        const val ORDER_ALREADY_EXIST = 4403
        const val ORDER_ALREADY_PAID = 4404
        const val VISIT_FREQUENTLY = 4901  //访问太频繁
        const val MAIL_INIT_FAIL = 4801   // 邮箱初始化失败
        const val MAIL_SEND_FAIL = 4802     //邮件发送失败

        const val BIND_REFERRER_ID_FAIL = 5201  //设置推荐人失败
        const val ALREADY_BIND_REFERRER_ID = 5202    //已经设置过推荐人，不允许重复设置
        const val BIND_REFERRER_ID_SIGN_FAIL = 5203

        const val COUPON_USED = 5301   //券已经被使用
        const val COUPON_EXPIRED = 5302   //券已经过期
        const val COUPON_INVALID = 5303
        const val RUN_OUT_OF_CHANGE = 5001  //优惠券不够

        const val POST_CANNOT_READ = 5401      //没有资格直接获取帖子数据
        const val POST_CANNOT_REPLY = 5402    //帖子只允许特定用户回复

        /**
         * Built fresh on every read, so the version code and device id are fetched again each
         * time. softId is a fixed value.
         */
        val deviceInfo: DeviceInfo get() {
            val builder = DeviceInfo.newBuilder()
            builder.softId = 103
            builder.softVersion = DoApp.getPackageInfo().versionCode
            builder.loginOs = "Android"
            builder.loginOsVersion = Build.VERSION.RELEASE
            builder.brand = Build.BRAND
            builder.model = Build.MODEL
            builder.deviceId = DoDevice.deviceID
            return builder.build()
        }

        /**
         * Sets both fields of the builder. When no resource is found for the code, the generic
         * unknown-code string is used, so message is never left unset.
         */
        fun setBuilderCode(
            builder: ApiResponse.Builder,
            code: Int
        ) {
            builder.code = code
            builder.message = getCodeString(code)?:DoApp.context.getString(R.string.resp_code_unknown)
        }

        /**
         * Returns null when the resource lookup yields id 0, so each caller chooses its own
         * fallback.
         */
        fun getCodeString(code: Int)  : String? {
            val id = DoRes.getIndexStringId("resp_code_", code)
            if(id == 0) {
                return null
            }
            return DoApp.context.getString(id)
        }

        /**
         * 网络异步返回处理
         */
        fun networkApiScheduler(lifecycleProvider: LifecycleProvider<ActivityEvent>?): ObservableTransformer<Response<ResponseBody>, ByteArray?> {
            // Apply this with compose. The request runs on an io thread and results are delivered
            // on the main thread.
            return ObservableTransformer { tObservable ->
                var obser = tObservable
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map {
                        // Only exactly 200 passes. Any other status, including other 2xx codes,
                        // throws, so onError reports that HTTP code.
                        if (it.code() != 200)
                            throw HttpException(it)

                        // The body is read fully into memory on the io thread, before the switch
                        // to the main thread.
                        return@map it.body()?.bytes()
                    }
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

                // With a provider, the stream ends when the activity is destroyed, so no callback
                // runs after that. A null provider leaves the stream unbound.
                if (null != lifecycleProvider) {
                    obser = obser.bindUntilEvent(lifecycleProvider, ActivityEvent.DESTROY)
                }
                obser
            }
        }

        /**
         * 网络异步返回处理
         */
        fun <T> networkScheduler(lifecycleProvider: LifecycleProvider<ActivityEvent>): ObservableTransformer<T, T> {
            // This adds no observeOn, so items reach downstream on whatever thread the source
            // emits on. For a source that works synchronously, that is the io thread.
            return ObservableTransformer { tObservable ->
                tObservable
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .bindUntilEvent(lifecycleProvider, ActivityEvent.DESTROY)
            }
        }

        /**
         * Emits the cached bytes once, or nothing, and then completes. A missing key is not an
         * error, so subscribers see an empty stream. The read happens on the subscribing thread.
         */
        fun loadCache(key: String) : Observable<ByteArray> {
            return Observable.create {
                val value = DoCache.getInstance().getBytes(key)
                if(null != value) {
                    it.onNext(value)
                }
                it.onComplete()
            }
        }
    }
}
