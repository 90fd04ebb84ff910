/*
 * Tests that a run autosaved in the shared preferences comes back when a new GameViewModel is
 * built. A helper seeds those preferences before each view model is created. The tests check that
 * towers and gold survive a reload, that bad tower entries are skipped or partly read, and that a
 * manual save is refused while a wave is running.
 */
package com.brilevio.towerdefense.ui

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brilevio.towerdefense.engine.Maps
import com.brilevio.towerdefense.engine.StatKind
import com.brilevio.towerdefense.engine.TowerBranch
import com.brilevio.towerdefense.engine.TowerType
import com.brilevio.towerdefense.engine.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** An autosaved run on the meadow at wave 2, as the view model keeps it. */
    private fun savedRun(towers: String) {
        // commit writes synchronously, so a view model built right after this call reads these
        // values.
        app.getSharedPreferences("tower_defense", Context.MODE_PRIVATE).edit()
            .putString("saved_run_map", "meadow").putInt("saved_wave", 2).putInt("saved_gold", 5000)
            .putInt("saved_lives", 20).putString("saved_towers", towers).commit()
    }

    @Test
    fun savedTowersComeBackInANewViewModel() {
        savedRun("ARCHER:400.0:360.0:5:SHARPSHOOTER")
        val viewModel = GameViewModel(app)
        val id = viewModel.state.towers.single().id
        viewModel.upgrade(id)
        viewModel.upgradeStat(id, StatKind.SHOTS)
        viewModel.placeTower(Vec2(620f, 430f), TowerType.MAGE)

        // This instance only reads the preferences, so it matches only if the upgrade, the stat
        // change and the placement were each saved when they happened.
        val again = GameViewModel(app)
        val kept = { vm: GameViewModel -> vm.state.towers.map { listOf(it.type, it.position, it.level, it.branches, it.shotsUp) } }
        assertEquals(kept(viewModel), kept(again))
        assertEquals(viewModel.state.gold, again.state.gold)
    }

    @Test
    fun savedTowersAreReadTolerantly() {
        savedRun(
            "ARROW:100.0:100.0:1:-,FROST:200.0:100.0:2:-,CANNON:300.0:100.0:1:-," +
                "ARCHER:400.0:100.0:5:BOGUS|RANGER:1:2,MAGE:1.0:2.0:1,GHOST:1.0:1.0:1:-",
        )
        val towers = GameViewModel(app).state.towers
        // Six entries give four towers, and the last is the ARCHER entry, the only one naming
        // RANGER; the MAGE entry with too few fields and GHOST give none.
        assertEquals(listOf(TowerType.ARCHER, TowerType.MAGE, TowerType.MAGE, TowerType.ARCHER), towers.map { it.type })
        val last = towers.last()
        assertEquals(listOf(TowerBranch.RANGER), last.branches)
        // The 1:2 after the branches sets damage and rate, and the absent shots and skill counts
        // default to 0.
        assertEquals(listOf(1, 2, 0, 0), listOf(last.damageUp, last.rateUp, last.shotsUp, last.skillUp))
    }

    @Test
    fun reselectingTheCurrentMapKeepsTheRunAndSavingWaitsForTheWaveToEnd() {
        val viewModel = GameViewModel(app)
        viewModel.placeTower(Vec2(400f, 360f), TowerType.ARCHER)
        // Selecting the map already in play keeps the tower placed above.
        viewModel.selectMap(Maps.meadow)
        assertEquals(1, viewModel.state.towers.size)

        viewModel.startWave()
        viewModel.saveManual()
        // Once the wave has started, the save is not recorded, either in this instance or in a
        // freshly loaded one.
        assertFalse(viewModel.manualSaved)
        assertFalse(GameViewModel(app).manualSaved)
    }
}
