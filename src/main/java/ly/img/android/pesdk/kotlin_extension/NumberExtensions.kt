/*
 * Clamps from below: 3 butMin 5 is 5, and 7 butMin 5 is 7.
 */
package ly.img.android.pesdk.kotlin_extension

infix fun Int.butMin(minimum: Int): Int = maxOf(this, minimum)
