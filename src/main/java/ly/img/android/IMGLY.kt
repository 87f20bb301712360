/*
 * Holds the application context passed to init; getAppResource throws until init runs.
 */
package ly.img.android

import android.content.Context
import android.content.res.Resources

object IMGLY {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getAppResource(): Resources = context.resources
}
