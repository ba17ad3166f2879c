/*
 * Keeps one shared SMS resend cooldown of 61 seconds, counted down on a background executor.
 * Callbacks added by startCoolDown or bindCoolingDown are posted to the main thread once a second
 * while coolDownTime is above zero, once more when it reaches zero, and then removed. Only a
 * startCoolDown call made while the count is zero starts a countdown; later calls only add their
 * callback.
 */
package com.mivibex.taijijiaoxue.util

import android.os.SystemClock

import com.mivibex.taijijiaoxue.MyApp
import com.mivibex.utility.tool.DoApp
import java.util.concurrent.CopyOnWriteArrayList

class Sms {
    companion object {
        /**
         * 冷却期间每秒运行的回调列表，冷却结束时再运行一次后清空
         */
        private val onCoolDownCallbacks = CopyOnWriteArrayList<() -> Unit>()

        /**
         * 剩余的冷却时间（秒），为0时可以再次发送
         */
        var coolDownTime = 0

        /**
         * 开始冷却
         */
        fun startCoolDown(callback: () -> Unit): Unit = synchronized(onCoolDownCallbacks) {
            onCoolDownCallbacks.add(callback)
            // A countdown is already running, so the new callback just joins it.
            if (coolDownTime > 0) {
                return
            }
            // 冷却秒数
            coolDownTime = 61
            MyApp.executorService.execute {
                while (coolDownTime > 0) {
                    onCoolDownCallbacks.forEach {
                        DoApp.runOnMainThread { it.invoke() }
                    }
                    SystemClock.sleep(1000L)
                    // The count reaches 0 under the lock of startCoolDown, with the last run and
                    // the clear, so a new cooldown starts only after this loop has ended.
                    synchronized(onCoolDownCallbacks) {
                        // From 61, callbacks run with counts 61 down to 1, then one final run at 0
                        // before the list is cleared.
                        if (--coolDownTime > 0) return@synchronized
                        onCoolDownCallbacks.forEach {
                            DoApp.runOnMainThread { it.invoke() }
                        }
                        onCoolDownCallbacks.clear()
                        return@execute
                    }
                }
            }
        }

        /**
         * 正在冷却过程中，只绑定回调，不执行
         */
        fun bindCoolingDown(callback: () -> Unit) {
            // This does not start a countdown; with none running, the callback waits until the
            // next countdown ends.
            onCoolDownCallbacks.add(callback)
        }
    }
}
