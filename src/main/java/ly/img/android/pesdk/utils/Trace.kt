/*
 * Joins the current thread's stack frames into one newline-separated string.
 */
package ly.img.android.pesdk.utils

object Trace {
    fun stackAll(): String = Thread.currentThread().stackTrace.joinToString("\n")
}
