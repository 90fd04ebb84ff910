package com.brilevio.towerdefense.engine

import kotlin.math.sqrt

/** An immutable point or vector in board space. */
data class Vec2(val x: Float, val y: Float) {
    operator fun plus(other: Vec2): Vec2 = Vec2(x + other.x, y + other.y)
    operator fun minus(other: Vec2): Vec2 = Vec2(x - other.x, y - other.y)
    operator fun times(factor: Float): Vec2 = Vec2(x * factor, y * factor)
    fun length(): Float = sqrt(x * x + y * y)
    /**
     * A zero vector has no direction and stays zero.
     */
    fun normalized(): Vec2 {
        val len = length()
        return if (len > 0f) Vec2(x / len, y / len) else this
    }
    fun distanceTo(other: Vec2): Float = (this - other).length()
}
