/*
 * Immutable tower state whose derived values are recomputed on each read: TowerMath supplies
 * range, damage and fire interval, while costs, sell value and level gates are computed here from
 * level, invested and the four stat upgrade counts.
 */
package com.brilevio.towerdefense.engine

data class Tower(
    val id: Long,
    val type: TowerType,
    val position: Vec2,
    val level: Int,
    val branches: List<TowerBranch>,
    val cooldown: Float,
    val abilityCooldown: Float,
    val invested: Int,
    val damageUp: Int = 0,
    val rateUp: Int = 0,
    val shotsUp: Int = 0,
    val skillUp: Int = 0,
    val flash: Float = 0f,
) {
    val range: Float get() = TowerMath.range(this)
    val damage: Float get() = TowerMath.damage(this)
    val fireInterval: Float get() = TowerMath.fireInterval(this)
    /**
     * Truncated to Int; e.g. type cost 100 at level 2 gives 100 * (0.5 + 0.7) = 120.
     */
    val upgradeCost: Int get() = (type.cost * (0.5f + level * 0.35f)).toInt()
    /**
     * Returns 60% of invested, rounded down: 250 invested gives 150.
     */
    val sellValue: Int get() = (invested * 0.6f).toInt()
    val maxedOut: Boolean get() = level >= GameEngine.MAX_LEVEL
    /**
     * True once the branch level is reached but no branch has been chosen.
     */
    val needsBranch: Boolean get() = level >= GameEngine.BRANCH_LEVEL && branches.isEmpty()
    val abilityReady: Boolean get() = level >= GameEngine.MAX_LEVEL && abilityCooldown <= 0f
    /**
     * Null when no branch has been chosen.
     */
    val primaryBranch: TowerBranch? get() = branches.firstOrNull()
    fun has(branch: TowerBranch): Boolean = branches.contains(branch)

    fun statLevel(kind: StatKind): Int = when (kind) {
        StatKind.DAMAGE -> damageUp
        StatKind.RATE -> rateUp
        StatKind.SHOTS -> shotsUp
        StatKind.SKILL -> skillUp
    }

    /**
     * Price grows linearly with that stat's upgrade count; e.g. DAMAGE at count 2 costs 40 + 60 =
     * 100.
     */
    fun statCost(kind: StatKind): Int {
        val lv = statLevel(kind)
        return when (kind) {
            StatKind.DAMAGE -> 40 + lv * 30
            StatKind.RATE -> 40 + lv * 30
            StatKind.SHOTS -> 70 + lv * 45
            StatKind.SKILL -> 50 + lv * 35
        }
    }
    fun statMaxed(kind: StatKind): Boolean = statLevel(kind) >= GameEngine.MAX_STAT
}
