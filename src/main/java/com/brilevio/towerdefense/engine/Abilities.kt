/*
 * Maps each TowerType to its ability's display name and description, and holds one cooldown value
 * shared by all types.
 */
package com.brilevio.towerdefense.engine

/** Display names and descriptions of each tower type's ability. */
object Abilities {
    const val COOLDOWN = 18f

    /**
     * Both when expressions have no else branch, so adding a TowerType constant fails to compile
     * until it gets a name and a description.
     */
    fun name(type: TowerType): String = when (type) {
        TowerType.ARCHER -> "Arrow Storm"
        TowerType.MAGE -> "Arcane Nova"
        TowerType.WARRIOR -> "Battle Cry"
        TowerType.CAVALRY -> "Lance Charge"
        TowerType.DRAGON -> "Dragon's Breath"
    }

    fun description(type: TowerType): String = when (type) {
        TowerType.ARCHER -> "Rains arrows on every enemy in range."
        TowerType.MAGE -> "Blast that slows and burns all enemies in range."
        TowerType.WARRIOR -> "Slams and stuns every enemy in range."
        TowerType.CAVALRY -> "Piercing charge that knocks back all enemies in range."
        TowerType.DRAGON -> "Incinerates every enemy in range."
    }
}
