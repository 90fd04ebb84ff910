/*
 * Maps field coordinates to screen pixels by scaling both axes by one factor and then shifting by
 * the origin; lengths are only scaled.
 */
package com.brilevio.towerdefense.ui

import androidx.compose.ui.geometry.Offset

import com.brilevio.towerdefense.engine.Vec2

internal class FieldTransform(
    val originX: Float,
    val originY: Float,
    val scale: Float,
) {
    fun x(value: Float): Float = originX + value * scale
    fun y(value: Float): Float = originY + value * scale
    fun offset(point: Vec2): Offset = Offset(x(point.x), y(point.y))
    fun len(value: Float): Float = value * scale
}
