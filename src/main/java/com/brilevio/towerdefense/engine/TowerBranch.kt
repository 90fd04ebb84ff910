/*
 * Defines the ten upgrade branches, each with a display title, a short effect summary and an ARGB
 * color. TowerType.branches pairs them by tower type, and TowerMath reads branch membership to
 * pick multipliers and effects.
 */
package com.brilevio.towerdefense.engine

/**
 * The color is used by TowerMath.projectileColor for the shots of a tower whose primary branch
 * this is.
 */
enum class TowerBranch(val title: String, val description: String, val color: Long) {
    SHARPSHOOTER("Sharpshooter", "Crits, armor pierce, +range", 0xFFFFD54F),
    RANGER("Ranger", "Fires at up to 3 targets", 0xFF81C784),
    PYROMANCER("Pyromancer", "Burning splash damage", 0xFFFF7043),
    CRYOMANCER("Cryomancer", "Deep slow + frost nova", 0xFF4FC3F7),
    WARLORD("Warlord", "+25% dmg / +15% rate aura", 0xFFFFB74D),
    GUARDIAN("Guardian", "Periodic stunning slam", 0xFF90A4AE),
    LANCER("Lancer", "Knockback and piercing lances", 0xFF4DD0E1),
    OUTRIDER("Outrider", "Rapid fire and +range", 0xFF80CBC4),
    FLAMEWING("Flamewing", "Cone fire and heavy burn", 0xFFFF5252),
    STORMWING("Stormwing", "Chain lightning", 0xFFB39DDB)
}
