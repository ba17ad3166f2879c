package com.mivibex.taijijiaoxue

import android.content.Context
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * The WeChat SDK's API, WXApiImplV10 from WXAPIFactory.createWXAPI: it answers as the real one,
 * which finds no WeChat app here, until a test calls [install]; then, for that test only, the app
 * counts as installed and each request goes to [requests] as WeChat receives it (its Bundle).
 * Robolectric can't instrument WXApiImplV10's base (its constructor fails verification once split),
 * so the factory's product is wrapped instead.
 */
@Implements(WXAPIFactory::class, isInAndroidSdk = false)
class ShadowWXApi {
    companion object {
        private var installedIn: Any? = null
        val requests = ArrayList<Bundle>()

        fun install() {
            installedIn = RuntimeEnvironment.getApplication()
            requests.clear()
        }

        @JvmStatic
        @Implementation
        fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean, launchMode: Int): IWXAPI {
            val real = Shadow.directlyOn<IWXAPI, WXAPIFactory>(WXAPIFactory::class.java, "createWXAPI",
                ClassParameter(Context::class.java, context), ClassParameter(String::class.java, appId),
                ClassParameter(Boolean::class.javaPrimitiveType, checkSignature),
                ClassParameter(Int::class.javaPrimitiveType, launchMode))
            return Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
                val installed = installedIn === RuntimeEnvironment.getApplication()
                when {
                    installed && method.name == "isWXAppInstalled" -> true
                    installed && method.name == "sendReq" -> requests.add(Bundle().also { (args[0] as BaseReq).toBundle(it) })
                    else -> try {
                        method.invoke(real, *(args ?: arrayOf()))
                    } catch (e: InvocationTargetException) {
                        throw e.targetException
                    }
                }
            } as IWXAPI
        }
    }
}
