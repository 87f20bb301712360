/*
 * A ContextWrapper that holds one state model per class. Each model is created on its first
 * request through its no-argument constructor, then reused; access happens under a lock.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.content.ContextWrapper

class StateHandler(context: Context) : ContextWrapper(context) {
    private val models = HashMap<Class<*>, Any>()

    fun <T : Any> getStateModel(type: Class<T>): T = synchronized(models) {
        type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
    }

    companion object {
        /**
         * Walks the baseContext chain from the given context and throws if no StateHandler
         * appears.
         */
        fun findInViewContext(context: Context): StateHandler {
            var current: Context? = context
            while (current != null) {
                if (current is StateHandler) return current
                current = (current as? ContextWrapper)?.baseContext
            }
            throw IllegalStateException("No StateHandler in this context")
        }
    }
}
