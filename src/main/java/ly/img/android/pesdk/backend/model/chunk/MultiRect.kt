/*
 * A pooled RectF. obtain reuses the last recycled instance, or makes a new one, and copies the
 * given edges into it. recycle returns it to the pool under the pool lock. scaleSize scales all
 * edges about the origin.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

class MultiRect private constructor() : RectF() {

    fun scaleSize(factor: Float) {
        set(left * factor, top * factor, right * factor, bottom * factor)
    }

    fun recycle() {
        synchronized(pool) { pool.add(this) }
    }

    companion object {
        private val pool = ArrayList<MultiRect>()

        fun obtain(rect: RectF): MultiRect {
            val result = synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect()
            result.set(rect)
            return result
        }
    }
}
