package com.brilevio.towerdefense.engine

/** Tuning of an ability; status effects default to off. */
internal data class AbilitySpec(
    val mult: Float,
    val slowFactor: Float = 1f,
    val slowDuration: Float = 0f,
    val burnDps: Float = 0f,
    val burnDuration: Float = 0f,
    val stun: Float = 0f,
    val knockback: Float = 0f,
    val effectColor: Long,
)
