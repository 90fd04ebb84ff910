package com.brilevio.towerdefense

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.brilevio.towerdefense.ui.GameViewModel
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity with its game loop running. Writes what the player sees after the first
 * wave has started to target/game-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun gameLoopRunsTheStartedWave() {
        rule.mainClock.autoAdvance = false
        val viewModel = ViewModelProvider(rule.activity)[GameViewModel::class.java]
        val before = viewModel.state.time
        rule.mainClock.advanceTimeBy(500)
        assertTrue(viewModel.state.time > before + 0.3f)

        rule.onNodeWithText("Start wave").performClick()
        rule.mainClock.advanceTimeBy(6_000)
        assertTrue(viewModel.state.enemies.isNotEmpty())

        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/game-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
