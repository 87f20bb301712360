/*
 * Lets an implementer receive its StateHandler after construction through bindStateHandler.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface StateHandlerBindable {
    var stateHandler: StateHandler

    fun bindStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }
}
