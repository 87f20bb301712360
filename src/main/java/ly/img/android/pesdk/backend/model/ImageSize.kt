/*
 * Immutable width and height with value equality; ZERO is the empty size.
 */
package ly.img.android.pesdk.backend.model

data class ImageSize(val width: Int, val height: Int) {
    companion object {
        val ZERO = ImageSize(0, 0)
    }
}
