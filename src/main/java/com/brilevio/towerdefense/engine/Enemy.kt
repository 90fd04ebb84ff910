/*
 * Immutable snapshot of one enemy; the engine swaps in a modified copy on every change. alive,
 * hpFraction (clamped to 0..1) and shielded are derived from hp, maxHp and shield.
 */
package com.brilevio.towerdefense.engine

data class Enemy(
    val id: Long,
    val type: EnemyType,
    val maxHp: Float,
    val hp: Float,
    val shield: Float,
    val distance: Float,
    val speed: Float,
    val age: Float,
    val slowTimer: Float,
    val slowFactor: Float,
    val burnTimer: Float,
    val burnDps: Float,
    val stunTimer: Float,
    val reward: Int,
    val elite: Boolean,
    val flash: Float,
) {
    val alive: Boolean get() = hp > 0f
    val hpFraction: Float get() = (hp / maxHp).coerceIn(0f, 1f)
    val shielded: Boolean get() = shield > 0f
}
