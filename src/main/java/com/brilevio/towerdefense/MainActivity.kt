/*
 * Launches the game screen: onCreate sets Compose content that wraps GameRoute in
 * TowerDefenseTheme. That theme is Material 3 with a dark color scheme, which reuses the engine's
 * MAGIC and CRIT damage colors as its primary and tertiary colors.
 */
package com.brilevio.towerdefense

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.brilevio.towerdefense.engine.DamageColors
import com.brilevio.towerdefense.ui.GameRoute

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TowerDefenseTheme { GameRoute() }
        }
    }
}

/**
 * Each color is a 32-bit ARGB long read by Compose's Color(Long), and the leading 0xFF alpha byte
 * makes it fully opaque.
 */
private val TowerColors = darkColorScheme(
    primary = Color(DamageColors.MAGIC),
    onPrimary = Color(0xFF1A1030),
    secondary = Color(0xFF4FC3F7),
    tertiary = Color(DamageColors.CRIT),
    background = Color(0xFF0A1016),
    onBackground = Color(0xFFE8EEF4),
    surface = Color(0xFF14202B),
    onSurface = Color(0xFFE8EEF4),
    surfaceVariant = Color(0xFF1E2E3C),
    onSurfaceVariant = Color(0xFFB4C6D4),
    error = Color(0xFFE57373),
)

@Composable
private fun TowerDefenseTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TowerColors, content = content)
}
