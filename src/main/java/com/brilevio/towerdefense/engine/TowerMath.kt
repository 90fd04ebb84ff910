/*
 * Turns a Tower's type base stats, level, upgrade counts and branches into its combat numbers.
 * Most stats scale linearly with level above 1 or with an upgrade count, then apply a branch
 * modifier. Checks that use has() look at every branch the tower holds, while damageType,
 * projectileKind and projectileColor look only at primaryBranch. Every function reads the tower
 * and returns a value without changing it.
 */
package com.brilevio.towerdefense.engine

object TowerMath {
    /**
     * Each level above 1 adds 12% and each damageUp adds 8%. For example, an Archer at level 3
     * with damageUp 2 and SHARPSHOOTER deals 13 × 1.24 × 1.16 × 1.20 ≈ 22.4.
     */
    fun damage(tower: Tower): Float {
        val level = 1f + (tower.level - 1) * 0.12f
        val rank = 1f + tower.damageUp * 0.08f
        // With several branches only the largest multiplier counts, so branch damage never stacks;
        // no branches gives 1.
        val branch = tower.branches.maxOfOrNull { branchDamageMult(it) } ?: 1f
        return tower.type.damage * level * rank * branch
    }

    private fun branchDamageMult(branch: TowerBranch): Float = when (branch) {
        TowerBranch.SHARPSHOOTER -> 1.20f
        TowerBranch.CRYOMANCER -> 0.85f
        TowerBranch.PYROMANCER -> 1.10f
        TowerBranch.WARLORD -> 1.00f
        TowerBranch.GUARDIAN -> 1.70f
        TowerBranch.LANCER -> 1.20f
        TowerBranch.OUTRIDER -> 0.85f
        TowerBranch.FLAMEWING -> 1.15f
        TowerBranch.STORMWING -> 0.90f
        TowerBranch.RANGER -> 0.70f
    }

    /**
     * Level and rateUp shorten the interval by dividing it. For example, an Archer at level 5 with
     * rateUp 3 gets 0.45 / (1.24 × 1.21) ≈ 0.30, and OUTRIDER cuts that to about 0.18.
     */
    fun fireInterval(tower: Tower): Float {
        val level = 1f + (tower.level - 1) * 0.06f
        val rank = 1f + tower.rateUp * 0.07f
        val branch = when {
            // OUTRIDER is tested first, so it wins over RANGER if a tower holds both.
            tower.has(TowerBranch.OUTRIDER) -> 0.60f
            tower.has(TowerBranch.RANGER) -> 1.15f
            else -> 1f
        }
        // The 0.12 s floor caps the fire rate however many upgrades stack.
        return maxOf(0.12f, tower.type.fireInterval / (level * rank) * branch)
    }

    fun range(tower: Tower): Float {
        val levelRange = tower.type.range * (1f + (tower.level - 1) * 0.04f)
        // The bonuses do not stack: OUTRIDER's 20% takes precedence over SHARPSHOOTER's 12%.
        return when {
            tower.has(TowerBranch.OUTRIDER) -> levelRange * 1.20f
            tower.has(TowerBranch.SHARPSHOOTER) -> levelRange * 1.12f
            else -> levelRange
        }
    }

    fun projectileSpeed(tower: Tower): Float {
        // STORMWING replaces the type's base speed before the 2% per level scaling.
        val base = if (tower.has(TowerBranch.STORMWING)) 2200f else tower.type.projectileSpeed
        return base * (1f + (tower.level - 1) * 0.02f)
    }

    fun splash(tower: Tower): Float {
        var radius = tower.type.splash
        if (tower.has(TowerBranch.PYROMANCER)) {
            // At level 5 a Mage gets 70 + 25 = 95. The bonus shrinks by 4 per level below 5, but
            // maxOf keeps at least the type's own splash.
            radius = maxOf(radius, tower.type.splash + 25f + (tower.level - 5) * 4f)
        }
        if (tower.has(TowerBranch.CRYOMANCER)) radius = maxOf(radius, 80f)
        if (tower.has(TowerBranch.FLAMEWING)) radius = maxOf(radius, 140f)
        return radius
    }

    fun slowFactor(tower: Tower): Float = if (tower.has(TowerBranch.CRYOMANCER)) 0.35f else 1f
    fun slowDuration(tower: Tower): Float = if (tower.has(TowerBranch.CRYOMANCER)) 2.5f * (1f + tower.skillUp * 0.12f) else 0f
    fun burnDps(tower: Tower): Float {
        // A Dragon burns by default only until it takes either of its branches.
        var dps = if (tower.type == TowerType.DRAGON && !tower.has(TowerBranch.FLAMEWING) && !tower.has(TowerBranch.STORMWING)) 6f else 0f
        // Gives 8 at level 5 and 2 more per level above it.
        if (tower.has(TowerBranch.PYROMANCER)) dps = maxOf(dps, 8f + (tower.level - 5) * 2f)
        if (tower.has(TowerBranch.FLAMEWING)) dps = maxOf(dps, 14f)
        // Each skillUp adds 10%, so FLAMEWING with skillUp 2 gives 14 × 1.2 = 16.8.
        return dps * (1f + tower.skillUp * 0.1f)
    }
    fun burnDuration(tower: Tower): Float {
        var dur = if (tower.type == TowerType.DRAGON && !tower.has(TowerBranch.FLAMEWING) && !tower.has(TowerBranch.STORMWING)) 2f else 0f
        if (tower.has(TowerBranch.PYROMANCER)) dur = maxOf(dur, 3.5f)
        if (tower.has(TowerBranch.FLAMEWING)) dur = maxOf(dur, 4f)
        return dur * (1f + tower.skillUp * 0.12f)
    }
    fun knockback(tower: Tower): Float = if (tower.has(TowerBranch.LANCER)) 45f else 0f
    fun armorPierce(tower: Tower): Float = if (tower.has(TowerBranch.SHARPSHOOTER)) 10f else 0f
    fun chain(tower: Tower): Int = if (tower.has(TowerBranch.STORMWING)) 4 else 0
    fun pierce(tower: Tower): Int = if (tower.has(TowerBranch.LANCER)) 3 else 0
    /**
     * Gives 20% at level 5 and 2% more per level, capped at 30% from level 10.
     */
    fun critChance(tower: Tower): Float = if (tower.has(TowerBranch.SHARPSHOOTER)) (0.20f + (tower.level - 5) * 0.02f).coerceAtMost(0.30f) else 0f
    /**
     * Each shotsUp adds one target on top of RANGER's two extra.
     */
    fun targetCount(tower: Tower): Int = 1 + (if (tower.has(TowerBranch.RANGER)) 2 else 0) + tower.shotsUp
    /**
     * The order matters: the specific type and branch pairs are tested before the plain type
     * fallbacks.
     */
    fun damageType(tower: Tower): DamageType = when {
        tower.type == TowerType.MAGE && tower.primaryBranch == TowerBranch.PYROMANCER -> DamageType.FIRE
        tower.type == TowerType.MAGE -> DamageType.MAGIC
        tower.type == TowerType.DRAGON && tower.primaryBranch == TowerBranch.STORMWING -> DamageType.MAGIC
        tower.type == TowerType.DRAGON -> DamageType.FIRE
        else -> DamageType.PHYSICAL
    }
    fun projectileKind(tower: Tower): ProjectileKind = when {
        // STORMWING is tested before the Dragon fireball case, so a Stormwing Dragon fires
        // lightning.
        tower.primaryBranch == TowerBranch.STORMWING -> ProjectileKind.LIGHTNING
        tower.primaryBranch == TowerBranch.PYROMANCER || tower.primaryBranch == TowerBranch.FLAMEWING || tower.type == TowerType.DRAGON -> ProjectileKind.FIREBALL
        tower.type == TowerType.MAGE -> ProjectileKind.ORB
        tower.type == TowerType.CAVALRY -> ProjectileKind.LANCE
        else -> ProjectileKind.ARROW
    }
    fun projectileColor(tower: Tower): Long = tower.primaryBranch?.color ?: tower.type.color
    fun auraRange(): Float = 220f
}
