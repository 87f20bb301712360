/*
 * Decodes missing_icon.png, found beside this class, into a Bitmap and closes the stream.
 */
package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object BitmapFactoryUtils {
    fun missingOrBrokenIcon(): Bitmap =
        BitmapFactoryUtils::class.java.getResourceAsStream("missing_icon.png").use { BitmapFactory.decodeStream(it) }
}
