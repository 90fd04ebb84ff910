/*
 * Immutable snapshot of one shot in flight, holding its position, heading, target id, damage and
 * status-effect values; copy yields updated states.
 */
package com.brilevio.towerdefense.engine

data class Projectile(
    val id: Long, val position: Vec2, val direction: Vec2, val targetId: Long,
    val speed: Float, val damage: Float, val splash: Float,
    val slowFactor: Float, val slowDuration: Float, val burnDps: Float, val burnDuration: Float,
    val knockback: Float, val armorPierce: Float, val chain: Int, val pierce: Int,
    val damageType: DamageType, val kind: ProjectileKind, val color: Long, val crit: Boolean,
)
