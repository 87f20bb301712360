/*
 * Base for image sources that report a size and produce bitmaps or a drawable. The size comes from
 * decodeSize on the first read of size and stays cached in a volatile field until invalidateSize
 * clears it. calculateExactSample works from that cached size.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.Drawable

import kotlin.math.max
import kotlin.math.min

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState

abstract class Decoder {
    abstract val isVector: Boolean

    @Volatile
    private var sizeValue: ImageSize? = null
    val size: ImageSize
        get() = sizeValue ?: decodeSize().also { sizeValue = it }

    abstract fun decodeSize(): ImageSize
    abstract fun getBitmap(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap?
    abstract fun getBitmap(bounds: RectF, region: RectF): Bitmap?
    abstract fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap?
    abstract fun getDrawable(): Drawable

    fun invalidateSize() {
        sizeValue = null
    }

    fun calculateExactSample(boundsWidth: Int, boundsHeight: Int, fitInside: Boolean): Double =
        calculateExactSample(boundsWidth.toFloat(), boundsHeight.toFloat(), fitInside)

    /**
     * For a 200x100 image and 50x50 bounds the ratios are 4 and 2. With fitInside the result is 4,
     * so the image fits inside both sides; otherwise it is 2, so the image covers them. Zero
     * bounds give Infinity.
     */
    fun calculateExactSample(boundsWidth: Float, boundsHeight: Float, fitInside: Boolean): Double {
        val widthSample = size.width / boundsWidth.toDouble()
        val heightSample = size.height / boundsHeight.toDouble()
        return if (fitInside) max(widthSample, heightSample) else min(widthSample, heightSample)
    }
}
