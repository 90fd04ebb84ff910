/*
 * Lists the enemy kinds and their tuning. The engine scales hp and speed per wave from the base
 * and per-wave values. It reads armor, magicResist, slowResist, stunImmune and speedRamp during
 * combat and movement.
 */
package com.brilevio.towerdefense.engine

enum class EnemyType(
    val title: String,
    val baseHp: Float,
    val hpPerWave: Float,
    val baseSpeed: Float,
    val speedPerWave: Float,
    val armor: Float,
    val magicResist: Float,
    val bounty: Int,
    val radius: Float,
    val color: Long,
    val isBoss: Boolean = false,
    val shielded: Boolean = false,
    val slowResist: Float = 0f,
    val stunImmune: Boolean = false,
    val speedRamp: Float = 0f,
) {
    GOBLIN_RAIDER("Goblin Raider", 32f, 9f, 110f, 2.4f, 0f, 0f, 7, 13f, 0xFF81C784),
    DARK_ARCHER("Dark Archer", 55f, 13f, 92f, 1.6f, 2f, 0.25f, 11, 15f, 0xFF9575CD, shielded = true),
    ORC_WARRIOR("Orc Warrior", 110f, 22f, 65f, 0.9f, 8f, 0f, 18, 20f, 0xFFA1887F),
    WARG_CAVALRY("Warg Cavalry", 60f, 14f, 135f, 3f, 2f, 0.1f, 14, 16f, 0xFF4DD0E1, slowResist = 0.5f, speedRamp = 0.08f),
    /**
     * Boss hp is not taken from baseHp and hpPerWave; spawnEnemy derives it from the boss number.
     * A slowResist of 1 cancels every slow.
     */
    ELDER_DRAGON("Elder Dragon", 3000f, 0f, 70f, 0.6f, 15f, 0.35f, 150, 34f, 0xFFFF7043, isBoss = true, stunImmune = true, slowResist = 1f),
}
