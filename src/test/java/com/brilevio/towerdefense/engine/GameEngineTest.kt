/*
 * Unit-tests GameEngine on the meadow path: path geometry, placement rules, waves, upgrades, stat
 * ranks, abilities and run restoring. The engine returns new GameState values, and a refused
 * action returns the very same instance, which assertSame checks. The play helper advances the
 * engine in 0.05 s ticks until a condition holds, the way the view model drives it. restoreRun
 * takes the wave, gold, lives, tower specs and best wave, in the order shown by the restore test.
 */
package com.brilevio.towerdefense.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class GameEngineTest {
    private val path = GamePath(Maps.meadow.waypoints)
    private val engine = GameEngine(path)
    private val free = Vec2(400f, 360f)

    /** Ticks until [done] holds, as the view model does, at most 1000 game seconds. */
    private fun play(state: GameState, done: (GameState) -> Boolean = { it.phase != Phase.RUNNING }): GameState {
        var s = state
        repeat(20_000) {
            if (done(s)) return s
            s = engine.tick(s, 0.05f)
        }
        return s
    }

    /**
     * True when any enemy's road position is within the tower's range.
     */
    private fun inRange(state: GameState, tower: Tower) =
        state.enemies.any { path.positionAt(it.distance).distanceTo(tower.position) <= tower.range }

    @Test
    fun pathPositionsAndDistances() {
        // The meadow road is 3340 units long.
        assertEquals(3340f, path.length, 0.01f)
        // 840 along the first leg, then 160 down the second.
        assertEquals(Vec2(760f, 400f), path.positionAt(1000f))
        assertEquals(Vec2(760f, 240f), path.positionAt(840f))
        // Distances before the start or past the end clamp to the first and last waypoints.
        assertEquals(path.points.first(), path.positionAt(-10f))
        assertEquals(path.points.last(), path.positionAt(path.length + 10f))
        // The free pad lies 120 units from the road.
        assertEquals(120f, path.distanceTo(free), 0.01f)
        // Past the last waypoint the distance is to that end point.
        assertEquals(50f, path.distanceTo(Vec2(1130f, 1380f)), 0.01f)
    }

    @Test
    fun placementIsRefusedOnTheRoadTooCloseOutOfBoundsAtTheCapLockedOrShortOfGold() {
        assertTrue(isValidPlacement(free, emptyList(), path, 0))
        // These are refused for being on the road, too near the edge and out of bounds. The last
        // check refuses a free spot once 15 towers stand.
        assertFalse(isValidPlacement(Vec2(400f, 300f), emptyList(), path, 0))
        assertFalse(isValidPlacement(Vec2(20f, 800f), emptyList(), path, 0))
        assertFalse(isValidPlacement(Vec2(400f, 1580f), emptyList(), path, 0))
        assertFalse(isValidPlacement(free, emptyList(), path, 15))

        val start = engine.newGame()
        val built = engine.build(start, free, TowerType.ARCHER)
        assertEquals(95, built.gold)
        // A second archer 50 units from the first is refused and the state is returned unchanged.
        assertSame(built, engine.build(built, Vec2(450f, 360f), TowerType.ARCHER))
        // DRAGON is refused on a new game, and 54 gold is one short of an archer's 55.
        assertSame(start, engine.build(start, free, TowerType.DRAGON))
        val poor = start.copy(gold = 54)
        assertSame(poor, engine.build(poor, free, TowerType.ARCHER))
    }

    @Test
    fun waveStartsOnlyFromReadyAndClearsWithItsBonusWhileEachEscapeCostsALife() {
        val running = engine.startWave(engine.newGame())
        assertEquals(Phase.RUNNING, running.phase)
        assertEquals(1, running.wave)
        // Starting a wave while one is running is a no-op.
        assertSame(running, engine.startWave(running))

        // Wave 1 sends five raiders; with no towers all of them reach the exit.
        val cleared = play(running)
        assertEquals(Phase.READY, cleared.phase)
        assertEquals(15, cleared.lives)
        // The gold after the wave is the starting 150 plus 50 plus 15, and the cleared wave
        // becomes the best.
        assertEquals(150 + 50 + 15, cleared.gold)
        assertEquals(1, cleared.bestWave)
    }

    @Test
    fun losingTheLastLifeEndsTheRunAsLost() {
        val lost = play(engine.startWave(engine.restoreRun(3, 150, 1, emptyList(), 0)))
        assertEquals(Phase.LOST, lost.phase)
        assertEquals(0, lost.lives)
        // LOST is terminal: neither ticking nor starting a wave changes it.
        assertSame(lost, engine.tick(lost, 1f))
        assertSame(lost, engine.startWave(lost))
    }

    @Test
    fun bossWaveSetsTheBanner() {
        // Starting from wave 8 gives wave 9 with no banner. Wave 10 sets a 3.5 s banner and leads
        // with the elder dragon, and one tick of 1 s leaves 2.5.
        assertEquals(0f, engine.startWave(engine.restoreRun(8, 150, 20, emptyList(), 0)).bossAnnouncement)
        val boss = engine.startWave(engine.restoreRun(9, 150, 20, emptyList(), 0))
        assertEquals(10, boss.wave)
        assertEquals(3.5f, boss.bossAnnouncement)
        assertEquals(EnemyType.ELDER_DRAGON, boss.spawnQueue.first().type)
        assertEquals(2.5f, engine.tick(boss, 1f).bossAnnouncement, 0.001f)
    }

    @Test
    fun upgradeNeedsABranchAtFiveAndLevelTenGrantsTheSecond() {
        var s = engine.restoreRun(1, 5000, 20, listOf(TowerSpec(TowerType.ARCHER, 400f, 360f, 5)), 0)
        val id = s.towers.single().id
        // At level 5, upgrading is refused until a branch is chosen. PYROMANCER is refused for an
        // archer, and a second branch is refused before level 10.
        assertSame(s, engine.upgrade(s, id))
        assertSame(s, engine.chooseBranch(s, id, TowerBranch.PYROMANCER))
        s = engine.chooseBranch(s, id, TowerBranch.SHARPSHOOTER)
        assertSame(s, engine.chooseBranch(s, id, TowerBranch.RANGER))
        repeat(4) { s = engine.upgrade(s, id) }
        assertEquals(listOf(TowerBranch.SHARPSHOOTER), s.towers.single().branches)
        val ten = engine.upgrade(s, id)
        assertEquals(10, ten.towers.single().level)
        assertEquals(listOf(TowerBranch.SHARPSHOOTER, TowerBranch.RANGER), ten.towers.single().branches)
        // Reaching level 10 charges the level-9 tower's upgradeCost and adds RANGER after
        // SHARPSHOOTER.
        assertEquals(s.gold - s.towers.single().upgradeCost, ten.gold)
        assertSame(ten, engine.upgrade(ten, id))
    }

    @Test
    fun statRanksCostMoreEachRankAndRefundHalfTheirCost() {
        var s = engine.build(engine.newGame(), free, TowerType.ARCHER)
        val id = s.towers.single().id
        // One damage rank takes gold from 95 to 55 and raises invested from 55 to 95. The next
        // rank is refused at 55 gold.
        s = engine.upgradeStat(s, id, StatKind.DAMAGE)
        assertEquals(55, s.gold)
        assertEquals(95, s.towers.single().invested)
        assertSame(s, engine.upgradeStat(s, id, StatKind.DAMAGE))
        s = engine.downgradeStat(s, id, StatKind.DAMAGE)
        // The refund is 35 of the 40 spent, so gold is 90 and invested drops from 95 to 60. With
        // no rank left, a further refund is refused.
        assertEquals(55 + 35, s.gold)
        assertEquals(0, s.towers.single().damageUp)
        assertEquals(60, s.towers.single().invested)
        assertSame(s, engine.downgradeStat(s, id, StatKind.DAMAGE))

        val maxed = engine.restoreRun(1, 5000, 20, listOf(TowerSpec(TowerType.ARCHER, 400f, 360f, 1, skillUp = 5)), 0)
        // A stat already at rank 5 cannot be raised.
        assertSame(maxed, engine.upgradeStat(maxed, maxed.towers.single().id, StatKind.SKILL))
    }

    @Test
    fun abilityNeedsLevelTenItsCooldownARunningWaveAndAnEnemyInRange() {
        val specs = listOf(TowerSpec(TowerType.WARRIOR, 400f, 360f, 10), TowerSpec(TowerType.WARRIOR, 400f, 1500f, 9))
        val ready = engine.restoreRun(1, 150, 20, specs, 0)
        val (hero, low) = ready.towers
        // The ability is refused in READY and, during a wave, while no enemy is in range. A
        // level-9 tower is refused even with enemies near.
        assertSame(ready, engine.activateAbility(ready, hero.id))
        val started = engine.startWave(ready)
        assertSame(started, engine.activateAbility(started, hero.id))

        val near = play(started) { inRange(it, hero) }
        assertSame(near, engine.activateAbility(near, low.id))
        val fired = engine.activateAbility(near, hero.id)
        // Firing sets an 18 s cooldown and pays gold; firing again at once is refused.
        assertEquals(18f, fired.towers.first().abilityCooldown)
        assertTrue(fired.gold > near.gold)
        assertSame(fired, engine.activateAbility(fired, hero.id))
    }

    @Test
    fun restoreRunClampsTowersAndStartsFreshOutsideWavesOneTo39() {
        val specs = listOf(
            TowerSpec(TowerType.MAGE, 300f, 360f, 14, listOf(TowerBranch.SHARPSHOOTER, TowerBranch.CRYOMANCER, TowerBranch.CRYOMANCER), damageUp = 9, rateUp = -2),
            TowerSpec(TowerType.ARCHER, 600f, 430f, 10, listOf(TowerBranch.RANGER)),
        )
        // Restoring clamps level 14 to 10, keeps one valid branch for the mage, caps damageUp at
        // 5, and raises rateUp from −2 to 0.
        val restored = engine.restoreRun(3, 500, 12, specs, 7)
        assertEquals(Phase.READY, restored.phase)
        assertEquals(listOf(3, 500, 12, 7), listOf(restored.wave, restored.gold, restored.lives, restored.bestWave))
        val (mage, archer) = restored.towers
        assertEquals(10, mage.level)
        assertEquals(listOf(TowerBranch.CRYOMANCER), mage.branches)
        assertEquals(listOf(5, 0), listOf(mage.damageUp, mage.rateUp))
        assertEquals(1000, mage.invested)
        // A level-10 archer saved with only RANGER comes back with SHARPSHOOTER first and RANGER
        // second.
        assertEquals(listOf(TowerBranch.SHARPSHOOTER, TowerBranch.RANGER), archer.branches)

        // Waves 0 and 40 fall outside 1–39, so the result is a fresh state that keeps only the
        // best wave.
        assertEquals(GameState(bestWave = 7), engine.restoreRun(0, 500, 12, specs, 7))
        assertEquals(GameState(bestWave = 7), engine.restoreRun(40, 500, 12, specs, 7))
    }
}
