package ly.img.android.pesdk.utils

object Trace {
    @JvmStatic
    fun stackAll(): String = Thread.currentThread().stackTrace.joinToString("\n")
}
