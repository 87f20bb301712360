/*
 * An enum with no constants, so a DrawableState parameter can only be null.
 */
package ly.img.android.pesdk.backend.model.constant

enum class DrawableState
