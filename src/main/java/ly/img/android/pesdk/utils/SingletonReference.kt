/*
 * Creates the value lazily, once, under double-checked locking; forceDestroy makes the next read
 * recreate it.
 */
package ly.img.android.pesdk.utils

class SingletonReference<T>(private val factory: () -> T) {
    @Volatile
    private var instance: T? = null

    val value: T?
        get() = instance ?: synchronized(this) { instance ?: factory().also { instance = it } }

    fun forceDestroy() {
        synchronized(this) { instance = null }
    }
}
