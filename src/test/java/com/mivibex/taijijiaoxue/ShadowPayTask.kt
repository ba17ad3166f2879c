/*
 * Shadows PayTask.payV2 for Robolectric: when pays is set it returns a status 9000 result map at
 * once, and otherwise it calls the real method through a reflector.
 */
package com.mivibex.taijijiaoxue

import com.alipay.sdk.app.PayTask
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Alipay's PayTask as its stand-in answers (unpaid), unless a test lets the user pay (9000). */
@Implements(PayTask::class)
class ShadowPayTask {
    companion object {
        /**
         * Volatile, so a change made on the test thread is seen by whichever thread runs payV2.
         */
        @Volatile @JvmStatic var pays = false
    }

    @RealObject lateinit var real: PayTask

    @Implementation
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        if (pays) mapOf("resultStatus" to "9000", "result" to "{}", "memo" to "")
        else reflector(Real::class.java, real).payV2(orderInfo, showLoading)

    @ForType(PayTask::class)
    interface Real {
        @Direct fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String>
    }
}
