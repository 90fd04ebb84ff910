/*
 * Immutable visual effect whose drawn radius grows as its ttl shrinks toward zero.
 */
package com.brilevio.towerdefense.engine

/** A short-lived visual effect. Immutable. */
data class Effect(
    val id: Long,
    val position: Vec2,
    val maxRadius: Float,
    val ttl: Float,
    val maxTtl: Float,
    val color: Long,
    val kind: EffectKind = EffectKind.BURST,
    val endPosition: Vec2? = null,
) {
    /**
     * For example, ttl 0.3 with maxTtl 1.2 gives 0.75, and the result is clamped to 0..1.
     */
    val progress: Float get() = (1f - ttl / maxTtl).coerceIn(0f, 1f)
    val radius: Float get() = maxRadius * progress
}
