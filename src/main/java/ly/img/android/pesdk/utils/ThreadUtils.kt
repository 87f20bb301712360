/*
 * thisIsUiThread compares the current thread with the main looper's. In ThreadSync, startJob arms
 * a one-count latch, jobDone stores the result and releases it, and waitForJob blocks until then.
 * Without startJob, waitForJob returns at once.
 */
package ly.img.android.pesdk.utils

import android.os.Looper

import java.util.concurrent.CountDownLatch

object ThreadUtils {
    fun thisIsUiThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    class ThreadSync<T> {
        @Volatile
        private var latch = CountDownLatch(0)
        @Volatile
        private var result: T? = null

        fun startJob() {
            latch = CountDownLatch(1)
        }

        fun jobDone(result: T) {
            this.result = result
            latch.countDown()
        }

        fun waitForJob(): T? {
            latch.await()
            return result
        }
    }
}
