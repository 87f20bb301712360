/*
 * Renders a Drawable subclass, picked by class at construction, into bitmaps through an android
 * Canvas. The decoder builds one instance of that class lazily by reflection and holds it in a
 * SingletonReference. decodeSize reads the instance's cached size. Each getBitmap variant ends in
 * drawAsBitmap, which allocates an ARGB_8888 bitmap, shrinks the canvas by the sample size and
 * lets the instance draw. invalidate drops the instance so the next access builds a fresh one.
 */
package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.support.annotation.Keep
import android.support.annotation.WorkerThread
import android.util.Log

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.Trace

@Keep
open class CanvasDecoder(context: Context, drawClass: Class<out Drawable>) : Decoder() {

    /**
     * Subclasses supply calculateSize and draw. When a context is given, the state handler is
     * looked up from it and any failure is swallowed. stateHandler can therefore stay unset, and
     * reading assets would then throw, because the property is lateinit.
     */
    abstract class Drawable(val context: Context? = null): StateHandlerBindable {
        override lateinit var stateHandler: StateHandler
        init {
            try {
                if (context != null) {
                    this.stateHandler = StateHandler.findInViewContext(context)
                }
            } catch (ignore: Exception) {}
        }

        protected val assets: AssetConfig by lazy {
            stateHandler.getStateModel(AssetConfig::class.java)
        }

        /**
         * calculateSize runs once, on the first read of size. The result stays cached for the life
         * of this instance.
         */
        private val sizeDelegate: Lazy<ImageSize> = lazy(this@Drawable::calculateSize)
        val size: ImageSize by sizeDelegate

        abstract fun calculateSize(): ImageSize
        abstract fun draw(canvas: Canvas)

        override fun bindStateHandler(stateHandler: StateHandler) {
            super.bindStateHandler(stateHandler)
        }
    }

    /**
     * Weakly held, so once the context is collected the factory passes null to a (Context)
     * constructor.
     */
    private val contextValue: WeakReference<Context> = WeakReference(context)
    private val drawInstance: SingletonReference<Drawable>

    private var drawClass: Class<out Drawable> = drawClass
    override val isVector: Boolean
        get() = true

    init {
        // Prefers a (Context) constructor, falls back to the no-arg one.
        this.drawInstance = SingletonReference {
            // A failure inside the NoSuchMethodException handler propagates unwrapped, since
            // sibling catch blocks do not catch it. Other reflection failures are wrapped in
            // RuntimeException.
            try {
                drawClass.getConstructor(Context::class.java).newInstance(contextValue.get())
            } catch (e: NoSuchMethodException) {
                drawClass.newInstance()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * After forceDestroy, the next read of drawInstance.value runs the factory again.
     * invalidateSize is called as well, so size-related data is not left over from the old
     * instance.
     */
    fun invalidate() {
        drawInstance.forceDestroy()
        invalidateSize()
    }


    @WorkerThread
    override fun decodeSize(): ImageSize {
        // A call on the UI thread is logged as an error and still blocks that thread until the
        // helper thread finishes. Any failure there yields ImageSize.ZERO.
        return if (ThreadUtils.thisIsUiThread()) {
            Log.e("CanvasDrawable", "DecodeSize in mainThread not allowed\n" + Trace.stackAll())
            try {
                // Computes the size on a background thread and blocks until it is done.
                val mainJob = ThreadUtils.ThreadSync<ImageSize>()
                mainJob.startJob()
                Thread {
                    mainJob.jobDone(runCatching { drawInstance.value?.size }.getOrNull() ?: ImageSize.ZERO)
                }.start()
                mainJob.waitForJob() as ImageSize
            } catch (e: Exception) {
                e.printStackTrace()
                ImageSize.ZERO
            }
        } else {
            drawInstance.value?.size ?: ImageSize.ZERO
        }
    }

    @WorkerThread
    override fun getBitmap(boundsWidth: Int, boundsHeight: Int, fitIntoBounds: Boolean, state: DrawableState?): Bitmap? {
        // fitIntoBounds and state are not used. The sample is taken from the requested bounds, and
        // the whole image is drawn.
        return drawAsBitmap(null, calculateExactSample(boundsWidth, boundsHeight, true).toFloat())
    }

    @WorkerThread
    override fun getBitmap(bounds: RectF, region: RectF): Bitmap? {
        // The slice comes from a pool and is recycled once drawn, because drawAsBitmap keeps no
        // reference to it.
        val imageSlice = calculateImageSlice(bounds, region)
        val sample = calculateExactSample(bounds.width(), bounds.height(), true).toFloat()
        val result = drawAsBitmap(imageSlice, sample)
        imageSlice.recycle()
        return result
    }

    @WorkerThread
    override fun getBitmap(slice: MultiRect, sampleSize: Int): Bitmap? {
        return drawAsBitmap(slice, sampleSize.toFloat())
    }

    @WorkerThread
    protected fun calculateImageSlice(bounds: RectF, region: RectF): MultiRect {
        // The region is first made relative to the bounds' top-left corner, then scaled by the
        // sample factor into image coordinates.
        val scale = calculateExactSample(bounds.width(), bounds.height(), true)
        val imageRegion = MultiRect.obtain(region)
        imageRegion.offset(-bounds.left, -bounds.top)
        imageRegion.scaleSize(scale.toFloat())
        return imageRegion
    }

    override fun getDrawable(): android.graphics.drawable.Drawable {
        Log.w("IMGLY", "getDrawable is not implemented for CanvasDecoder.")
        return BitmapDrawable(IMGLY.getAppResource(), BitmapFactoryUtils.missingOrBrokenIcon())
    }

    /**
     * Example: a slice 1000 wide at sample 4 gives a bitmap 250 px wide. A slice.left of 200
     * becomes a translation of -50. butMin 1 keeps each side at least 1 px, because createBitmap
     * rejects zero sizes.
     */
    private fun drawAsBitmap(slice: MultiRect?, sampleSize: Float): Bitmap {
        val resultBitmap: Bitmap
        val canvas: Canvas
        if (slice != null) {
            val boundsWidth = (slice.width() / sampleSize).roundToInt() butMin 1
            val boundsHeight = (slice.height() / sampleSize).roundToInt() butMin 1
            resultBitmap = Bitmap.createBitmap(boundsWidth, boundsHeight, Bitmap.Config.ARGB_8888)
            canvas = Canvas(resultBitmap)
            // This translation is applied before the scale below, so it is divided by the
            // sample size.
            canvas.translate(-slice.left / sampleSize, -slice.top / sampleSize)
        } else {
            val boundsWidth = (this.size.width / sampleSize).roundToInt() butMin 1
            val boundsHeight = (this.size.height / sampleSize).roundToInt() butMin 1
            resultBitmap = Bitmap.createBitmap(boundsWidth, boundsHeight, Bitmap.Config.ARGB_8888)
            canvas = Canvas(resultBitmap)
        }
        // finally restores the canvas even if draw throws, so the scale does not leak past this
        // call.
        canvas.save()
        try {
            canvas.scale(1f / sampleSize, 1f / sampleSize)
            drawInstance.value?.draw(canvas)
        } finally {
            canvas.restore()
        }
        // Detaches the bitmap from the canvas before the bitmap is returned.
        canvas.setBitmap(null)
        return resultBitmap
    }

    companion object {
        private val density: Float
        private val maxCacheSize: Int

        init {
            // Computed once, from the app's display metrics. For example, density 2 gives
            // ceil(16384 × 2 × 2) = 65536.
            density = IMGLY.getAppResource().displayMetrics.density
            maxCacheSize = Math.ceil((16384 * density).toDouble() * density).toInt()
        }
    }
}
