/*
 * Checks CanvasDecoder under Robolectric with drawables whose size and colors are known:
 * measuring, fitted and enlarged rendering, region and slice rendering, the placeholder drawable
 * and size invalidation. Each test builds its decoder on a StateHandler over the application.
 * Halves records every drawable built in a shared companion field, so tests can inspect what the
 * decoder made.
 */
package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

@RunWith(RobolectricTestRunner::class)
class CanvasDecoderTest {

    // width x 100, left half red, right half blue; a negative width breaks its making
    class Halves(context: Context) : CanvasDecoder.Drawable(context) {
        val config get() = assets

        init {
            check(width > 0)
            // Plain also writes this field, so last is the newest drawable of either class.
            last = this
        }

        override fun calculateSize() = ImageSize(width, 100)

        override fun draw(canvas: Canvas) {
            val paint = Paint()
            paint.color = Color.RED
            canvas.drawRect(0f, 0f, width / 2f, 100f, paint)
            paint.color = Color.BLUE
            canvas.drawRect(width / 2f, 0f, width.toFloat(), 100f, paint)
        }

        companion object {
            var width = 200
            lateinit var last: CanvasDecoder.Drawable
        }
    }

    class Plain : CanvasDecoder.Drawable() {
        init {
            Halves.last = this
        }

        override fun calculateSize() = ImageSize(1, 1)
        override fun draw(canvas: Canvas) {}
    }

    private val handler = StateHandler(RuntimeEnvironment.getApplication())
    private lateinit var decoder: CanvasDecoder

    @Before
    fun setUp() {
        // IMGLY keeps the handler's application context.
        IMGLY.init(handler)
        // Other tests set 300 or -1, and companion state outlives each test.
        Halves.width = 200
        decoder = CanvasDecoder(handler, Halves::class.java)
    }

    /**
     * xyColor holds triples of x, y and expected color.
     */
    private fun assertPixels(bitmap: Bitmap?, width: Int, height: Int, vararg xyColor: Int) {
        assertEquals(width to height, bitmap!!.width to bitmap.height)
        for (i in xyColor.indices step 3) assertEquals(xyColor[i + 2], bitmap.getPixel(xyColor[i], xyColor[i + 1]))
    }

    @Test
    fun makesDrawableWithOrWithoutContext() {
        decoder.decodeSize()
        // getStateModel caches one model per class, so the same instance is expected.
        assertSame(handler.getStateModel(AssetConfig::class.java), (Halves.last as Halves).config)
        CanvasDecoder(handler, Plain::class.java).decodeSize()
        val plain = Halves.last
        // Plain is built without a context, so it has no handler until bound.
        assertEquals(false, runCatching { plain.stateHandler }.isSuccess)
        plain.bindStateHandler(handler)
        assertSame(handler, plain.stateHandler)
    }

    @Test
    fun measuresOnUiAndOtherThreadAndFailsToZero() {
        assertEquals(ImageSize(200, 100), decoder.decodeSize())
        var size: ImageSize? = null
        // join makes size visible to the assertion.
        Thread { size = CanvasDecoder(handler, Halves::class.java).decodeSize() }.apply { start(); join() }
        assertEquals(ImageSize(200, 100), size)
        Halves.width = -1
        // The check in Halves' init throws; decodeSize is expected to return ZERO instead.
        assertEquals(ImageSize.ZERO, CanvasDecoder(handler, Halves::class.java).decodeSize())
    }

    @Test
    fun rendersWholeFittedOrEnlarged() {
        // The ratios are 4 and 2 and the larger wins, giving 50x25; x=40 lies past the midpoint at
        // 25.
        assertPixels(decoder.getBitmap(50, 50, true, null), 50, 25, 10, 10, Color.RED, 40, 10, Color.BLUE)
        assertPixels(decoder.getBitmap(400, 400, true, null), 400, 200, 10, 10, Color.RED, 390, 190, Color.BLUE)
    }

    @Test
    fun rendersRegionsInARow() {
        // The bounds show the image at half scale, so region x 60..110 is image x 100..200, which
        // is all blue.
        val right = decoder.getBitmap(RectF(10f, 10f, 110f, 60f), RectF(60f, 10f, 110f, 60f))
        assertPixels(right, 50, 50, 0, 0, Color.BLUE, 49, 49, Color.BLUE)
        // Checks that a second call is not skewed by the first call's bounds.
        val left = decoder.getBitmap(RectF(0f, 0f, 100f, 50f), RectF(0f, 0f, 50f, 50f))
        assertPixels(left, 50, 50, 0, 0, Color.RED, 49, 49, Color.RED)
    }

    @Test
    fun rendersSliceAtSampleSize() {
        // Column 0 maps to image x 50 (red) and column 49 to about 148 (blue).
        assertPixels(decoder.getBitmap(MultiRect.obtain(RectF(50f, 0f, 150f, 100f)), 2), 50, 50, 0, 0, Color.RED, 49, 49, Color.BLUE)
        // A one-pixel height divided by 4 is expected to stay 1.
        assertPixels(decoder.getBitmap(MultiRect.obtain(RectF(0f, 0f, 200f, 1f)), 4), 50, 1, 0, 0, Color.RED)
    }

    @Test
    fun drawableShowsPlaceholderIcon() {
        assertPixels((decoder.getDrawable() as BitmapDrawable).bitmap, 24, 24, 12, 12, Color.MAGENTA)
    }

    @Test
    fun invalidateMeasuresNewDrawable() {
        assertEquals(ImageSize(200, 100), decoder.size)
        Halves.width = 300
        // Decoder.size caches the size, so the new width shows only after invalidate.
        assertEquals(ImageSize(200, 100), decoder.size)
        decoder.invalidate()
        assertEquals(ImageSize(300, 100), decoder.size)
    }
}
