/*
 * Describes a selectable map: path waypoints, tower slots and difficulty.
 */
package com.brilevio.towerdefense.engine

data class GameMap(
    val id: String,
    val name: String,
    val description: String,
    val difficulty: Float,
    val waypoints: List<Vec2>,
    val slots: List<Vec2>,
)
