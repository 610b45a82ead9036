/*
 * Connects two callbacks to Compose pointer input: detectTapGestures calls onDoubleTap on a double
 * tap and onTap on a single tap, suspending until the input scope is cancelled.
 */
package ro.priretro.pravila.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapGestureHandler(
    private val onDoubleTap: () -> Unit,
    private val onTap: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { onDoubleTap() },
            onTap = { onTap() },
        )
    }
}
