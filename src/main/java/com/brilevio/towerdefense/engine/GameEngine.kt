package com.brilevio.towerdefense.engine

private const val PLACEMENT_MARGIN = 40f

private const val MIN_TOWER_SPACING = 66f

private const val MIN_ROAD_DISTANCE = 88f

/**
 * Cheapest checks run first: the 15-tower cap, the bounds box, road clearance, then spacing from
 * every existing tower.
 */
fun isValidPlacement(position: Vec2, towers: List<Tower>, path: GamePath, towerCount: Int): Boolean {
    if (towerCount >= 15) return false
    if (
        position.x < PLACEMENT_MARGIN ||
        position.x > 960f ||
        position.y < PLACEMENT_MARGIN ||
        position.y > 1560f
    ) return false
    if (path.distanceTo(position) < MIN_ROAD_DISTANCE) return false
    return towers.none { it.position.distanceTo(position) < MIN_TOWER_SPACING }
}
