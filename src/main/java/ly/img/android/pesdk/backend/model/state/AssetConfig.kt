/*
 * An empty class with a no-argument constructor, so StateHandler can instantiate it.
 */
package ly.img.android.pesdk.backend.model.state

class AssetConfig
