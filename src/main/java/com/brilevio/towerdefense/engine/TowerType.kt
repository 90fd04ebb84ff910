/*
 * Lists the five tower types with their cost, base combat stats, color and the wave that unlocks
 * them. TowerMath scales the base range, damage, fire interval, projectile speed and splash by
 * level, upgrades and branches. The branches function gives each type its two branch choices.
 */
package com.brilevio.towerdefense.engine

enum class TowerType(
    val title: String,
    val role: String,
    val cost: Int,
    val range: Float,
    val damage: Float,
    val fireInterval: Float,
    val projectileSpeed: Float,
    val splash: Float,
    val color: Long,
    val unlockWave: Int = 0
) {
    /**
     * unlockWave defaults to 0, so every type except DRAGON (wave 5) keeps the default.
     */
    ARCHER("Archer", "Fast single target", 55, 250f, 13f, 0.45f, 1000f, 0f, 0xFF6DD5A0),
    MAGE("Mage", "Arcane splash", 100, 220f, 22f, 1.10f, 620f, 70f, 0xFF9C8CFF),
    WARRIOR("Warrior", "Aura support", 90, 200f, 10f, 1.00f, 0f, 0f, 0xFFE0A060),
    CAVALRY("Cavalry", "Long-range burst", 120, 280f, 70f, 1.60f, 1100f, 0f, 0xFF4DD0E1),
    DRAGON("Dragon", "High-tier AoE", 220, 230f, 80f, 2.20f, 650f, 100f, 0xFFFF7043, 5);

    /**
     * The when covers every type, and each type gets exactly two branches.
     */
    fun branches(): List<TowerBranch> = when (this) {
        ARCHER -> listOf(TowerBranch.SHARPSHOOTER, TowerBranch.RANGER)
        MAGE -> listOf(TowerBranch.PYROMANCER, TowerBranch.CRYOMANCER)
        WARRIOR -> listOf(TowerBranch.WARLORD, TowerBranch.GUARDIAN)
        CAVALRY -> listOf(TowerBranch.LANCER, TowerBranch.OUTRIDER)
        DRAGON -> listOf(TowerBranch.FLAMEWING, TowerBranch.STORMWING)
    }
}
