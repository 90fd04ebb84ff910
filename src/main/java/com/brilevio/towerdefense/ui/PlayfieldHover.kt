/*
 * Loops forever in a pointer-input scope, writing the first change's position from each Main-pass
 * event into hover, or null when an event has no changes.
 */
package com.brilevio.towerdefense.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.trackHover(hover: MutableState<Offset?>) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        val change = event.changes.firstOrNull()
        hover.value = change?.position
    }
}
