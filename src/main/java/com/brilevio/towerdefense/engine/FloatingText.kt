/*
 * Short-lived label; progress climbs from 0 to 1 as ttl runs down.
 */
package com.brilevio.towerdefense.engine

data class FloatingText(
    val id: Long,
    val position: Vec2,
    val text: String,
    val color: Long,
    val ttl: Float,
    val maxTtl: Float,
) {
    val progress: Float get() = (1f - ttl / maxTtl).coerceIn(0f, 1f)
}
