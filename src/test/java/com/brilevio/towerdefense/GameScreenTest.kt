/*
 * Runs Robolectric UI tests that launch MainActivity and play the game through its Compose screen.
 * The clock advances manually, so game time moves only when a test advances frames. Each test
 * reads the activity's GameViewModel to check state behind the visible text. Runs to resume are
 * written to shared preferences before start, so the launch picks them up. Board taps are given in
 * board coordinates and converted with the same fieldTransform the screen uses. The order is:
 * reset the factory, optionally seed a saved run, start, and then click or tap, advancing a frame
 * after each action.
 */
package com.brilevio.towerdefense

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brilevio.towerdefense.engine.Phase
import com.brilevio.towerdefense.engine.TowerBranch
import com.brilevio.towerdefense.engine.TowerType
import com.brilevio.towerdefense.engine.Vec2
import com.brilevio.towerdefense.ui.GameViewModel
import com.brilevio.towerdefense.ui.fieldTransform
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Plays each job of the game screen from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    /**
     * An empty compose rule, because the activity is launched by ActivityScenario rather than by
     * the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: GameViewModel

    /**
     * A spot off the meadow road; the engine tests accept it as a valid placement.
     */
    private val pad = Vec2(400f, 360f)

    private fun start() {
        // Turning off auto-advance means the frame loop runs only on frames the test asks for, so
        // waves progress deterministically.
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Asking the activity's provider returns the same view model instance the screen uses.
        scenario.onActivity { viewModel = ViewModelProvider(it)[GameViewModel::class.java] }
        // One frame composes the screen and lets the game loop record its first timestamp.
        rule.mainClock.advanceTimeByFrame()
    }

    /**
     * AndroidViewModelFactory keeps the first Application it saw in a static; under Robolectric each
     * test has its own.
     */
    @Before
    fun forgetTheLastApplication() {
        // Clears the static field through reflection so the next launch builds a factory for this
        // test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() {
        scenario.close()
    }

    /** An autosaved run, as the view model keeps it, for the next start to resume. */
    private fun savedRun(wave: Int, gold: Int, towers: String, lives: Int = 20) {
        // The keys hold map, wave, gold, lives and tower list. commit() writes them synchronously,
        // so they are present before start launches the activity.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("tower_defense", Context.MODE_PRIVATE)
            .edit().putString("saved_run_map", "meadow").putInt("saved_wave", wave).putInt("saved_gold", gold)
            .putInt("saved_lives", lives).putString("saved_towers", towers).commit()
    }

    private fun tap(point: Vec2) {
        // The click is placed in the board node's own pixels, then one frame lets the result
        // recompose.
        rule.onNodeWithTag("board").performTouchInput { click(at(point)) }
        rule.mainClock.advanceTimeByFrame()
    }

    /**
     * Uses the node's size as the canvas size; the canvas fills the tagged node.
     */
    private fun TouchInjectionScope.at(point: Vec2) = fieldTransform(width.toFloat(), height.toFloat()).offset(point)

    private fun click(text: String) {
        // Clicks the single node with that exact text and advances one frame so the UI reflects
        // the change.
        rule.onNodeWithText(text).performClick()
        rule.mainClock.advanceTimeByFrame()
    }

    private fun see(text: String) {
        rule.onNodeWithText(text).assertExists()
    }

    /** Builds an Archer on a free pad and selects it. */
    private fun buildArcher() {
        // The first tap builds. Cancel leaves build mode, so the second tap selects the new tower
        // instead of trying to build another.
        click("Archer · 55")
        tap(pad)
        click("Cancel")
        tap(pad)
    }

    private fun playTheWave() {
        // At 5x speed, up to 200 steps of 100 ms are advanced, but only while the wave is running.
        // Once it ends, the remaining steps do nothing.
        click("5x")
        click("Start wave")
        repeat(200) { if (viewModel.state.phase == Phase.RUNNING) rule.mainClock.advanceTimeBy(100) }
    }

    /** README's start: writes what the player sees once the first wave is under way. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startRunsTheGameLoop() {
        start()
        val before = viewModel.state.time
        rule.mainClock.advanceTimeBy(500)
        // Half a second of clock must yield more than 0.3 game seconds, which shows the frame loop
        // feeds advanceFrame.
        assertTrue(viewModel.state.time > before + 0.3f)
        click("Start wave")
        // Six seconds of clock lets the first enemies spawn before the screen is saved as a PNG.
        rule.mainClock.advanceTimeBy(6_000)
        assertTrue(viewModel.state.enemies.isNotEmpty())
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/game-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun waveStartedFromTheScreenRunsAndClears() {
        start()
        click("Start wave")
        rule.mainClock.advanceTimeBy(2_000)
        assertTrue(viewModel.state.enemies.isNotEmpty())
        see("Wave 1 / 40")
        playTheWave()
        // With no towers all five raiders escape: gold is 150 + 50 + 15 and lives drop from 20 to
        // 15, matching the engine test.
        see("Gold 215")
        see("Lives 15")
        see("Best 1")
    }

    @Test
    fun lostRunSaysSoAndRestarts() {
        // With a single life, the first escape ends the run as lost.
        savedRun(wave = 3, gold = 150, towers = "", lives = 1)
        start()
        playTheWave()
        see("Defeat. The base has fallen.")
        // Index 1 is the end card's Restart; RunBar's Restart comes first in the tree.
        rule.onAllNodesWithText("Restart")[1].performClick()
        rule.mainClock.advanceTimeByFrame()
        see("Wave 0 / 40")
        see("Lives 20")
    }

    @Test
    fun speedIsKeptForANewViewModel() {
        start()
        click("3x")
        // A fresh view model built from the same context reads back the persisted speed.
        assertEquals(3, GameViewModel(ApplicationProvider.getApplicationContext()).speed)
    }

    @Test
    fun buildsOnAFreeSpotButNotOnTheRoad() {
        start()
        click("Archer · 55")
        tap(pad)
        // 150 − 55 = 95. The second tap, on the road, is refused, so gold stays at 95 and there is
        // still only one tower.
        see("Gold 95")
        tap(Vec2(400f, 240f))
        see("Gold 95")
        assertEquals(listOf(TowerType.ARCHER), viewModel.state.towers.map { it.type })
    }

    @Test
    fun selectedTowerUpgrades() {
        start()
        buildArcher()
        // Gold goes from 95 to 49 after the 46-gold upgrade.
        click("Upgrade 46")
        see("Gold 49")
        assertEquals(2, viewModel.state.towers.single().level)
    }

    @Test
    fun statRankIsBoughtAndRefunded() {
        start()
        buildArcher()
        // The first "+40" belongs to the Damage row. Buying it leaves 95 − 40 = 55, and refunding
        // it adds back 35, giving 90.
        rule.onAllNodesWithText("+40").onFirst().performClick()
        rule.mainClock.advanceTimeByFrame()
        see("Damage 1/5")
        see("Gold 55")
        rule.onAllNodesWithText("−").onFirst().performClick()
        rule.mainClock.advanceTimeByFrame()
        see("Damage 0/5")
        see("Gold 90")
    }

    @Test
    fun branchIsChosenAtLevelFive() {
        savedRun(wave = 3, gold = 100, towers = "ARCHER:400.0:360.0:5:-")
        start()
        tap(pad)
        // A level-5 tower must choose a branch first, so its upgrade button is disabled even
        // though it shows a price.
        rule.onNodeWithText("Upgrade 123").assertIsNotEnabled()
        click("Sharpshooter: Crits, armor pierce, +range")
        see("Branches: Sharpshooter")
        assertEquals(listOf(TowerBranch.SHARPSHOOTER), viewModel.state.towers.single().branches)
    }

    @Test
    fun towerIsSold() {
        start()
        buildArcher()
        // Selling returns 33, giving 95 + 33 = 128.
        click("Sell 33")
        see("Gold 128")
        assertTrue(viewModel.state.towers.isEmpty())
    }

    @Test
    fun towerIsMoved() {
        start()
        buildArcher()
        click("Move")
        // After Move, the next tap relocates the tower. The 0.5 tolerance allows for rounding
        // through the screen-to-board conversion.
        tap(Vec2(620f, 430f))
        val moved = viewModel.state.towers.single().position
        assertEquals(620f, moved.x, 0.5f)
        assertEquals(430f, moved.y, 0.5f)
    }

    @Test
    fun abilityOfALevelTenTowerFiresDuringAWave() {
        savedRun(wave = 1, gold = 100, towers = "WARRIOR:400.0:360.0:10:-")
        start()
        tap(pad)
        click("Start wave")
        val tower = viewModel.state.towers.single()
        repeat(100) {
            // Advances at most 100 steps of 100 ms until some enemy is within the warrior's range.
            if (viewModel.state.enemies.none { viewModel.path.positionAt(it.distance).distanceTo(pad) <= tower.range }) {
                rule.mainClock.advanceTimeBy(100)
            }
        }
        click("Use")
        // Using the ability starts an 18-second cooldown, and the button shows it.
        see("18 s")
    }

    @Test
    fun anotherMapStartsAFreshRun() {
        start()
        buildArcher()
        // Opening the chooser shows every map's description, including the other maps.
        click("Map: Green Meadow")
        see("A shorter route. Enemies reach your base faster.")
        // Choosing another map starts a new run there: 150 gold and no towers.
        click("Crossroads")
        see("Map: Crossroads")
        see("Gold 150")
        assertTrue(viewModel.state.towers.isEmpty())
        assertEquals("crossroads", viewModel.currentMapId)
    }

    @Test
    fun restartClearsTheRun() {
        start()
        buildArcher()
        click("Restart")
        see("Gold 150")
        assertTrue(viewModel.state.towers.isEmpty())
    }

    @Test
    fun manualSaveLoadsBackAndDeletes() {
        savedRun(wave = 2, gold = 300, towers = "ARCHER:400.0:360.0:1:-")
        start()
        // Save is allowed in READY. Selling and restarting change the run, and Load must bring
        // back the saved gold, wave and tower.
        click("Save")
        tap(pad)
        click("Sell 33")
        click("Restart")
        click("Load")
        see("Gold 300")
        see("Wave 2 / 40")
        assertEquals(pad, viewModel.state.towers.single().position)
        click("Delete")
        // After Delete, no manual save exists, so Load is disabled.
        rule.onNodeWithText("Load").assertIsNotEnabled()
    }

    @Test
    fun clearedRunResumesInANewActivity() {
        start()
        buildArcher()
        playTheWave()
        val cleared = viewModel.state
        // Closing and relaunching resumes the cleared wave with the same gold and tower positions,
        // ready for the next wave.
        scenario.close()
        start()
        see("Wave 1 / 40")
        see("Gold ${cleared.gold}")
        assertEquals(cleared.towers.map { it.position }, viewModel.state.towers.map { it.position })
        rule.onNodeWithText("Start wave").assertIsEnabled()
    }
}
