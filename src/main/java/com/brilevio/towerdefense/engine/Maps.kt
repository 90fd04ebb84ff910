/*
 * Defines three fixed maps as GameMap values, each with a waypoint route and tower pad positions,
 * and gathers them in all for lookup by id. Every route alternates horizontal and vertical
 * segments, starts at x = -80, and its y values never decrease.
 */
package com.brilevio.towerdefense.engine

/**
 * The available maps. Waypoints snake downward.
 */
object Maps {

    /**
     * Path length is 3340: 840 + 380 + 520 + 380 + 520 + 380 + 320; its 13 pads are the most of
     * the three maps.
     */
    val meadow = GameMap(
        id = "meadow",
        name = "Green Meadow",
        description = "Wide lanes and plenty of pads. A fair fight.",
        difficulty = 1.0f,
        waypoints = listOf(
            Vec2(-80f, 240f), Vec2(760f, 240f), Vec2(760f, 620f), Vec2(240f, 620f),
            Vec2(240f, 1000f), Vec2(760f, 1000f), Vec2(760f, 1380f), Vec2(1080f, 1380f),
        ),
        slots = listOf(
            Vec2(250f, 110f), Vec2(550f, 110f), Vec2(400f, 360f), Vec2(900f, 400f),
            Vec2(620f, 430f), Vec2(400f, 490f), Vec2(120f, 780f), Vec2(400f, 820f),
            Vec2(500f, 1120f), Vec2(900f, 1000f), Vec2(900f, 1180f), Vec2(900f, 1500f),
            Vec2(160f, 1120f),
        ),
    )

    /**
     * Seven waypoints give 2900 units of path, the shortest route here, with 10 pads.
     */
    val crossroads = GameMap(
        id = "crossroads",
        name = "Crossroads",
        description = "A shorter route. Enemies reach your base faster.",
        difficulty = 1.15f,
        waypoints = listOf(
            Vec2(-80f, 220f), Vec2(520f, 220f), Vec2(520f, 720f), Vec2(120f, 720f),
            Vec2(120f, 1240f), Vec2(620f, 1240f), Vec2(620f, 1620f),
        ),
        slots = listOf(
            Vec2(200f, 100f), Vec2(400f, 100f), Vec2(660f, 420f), Vec2(360f, 400f),
            Vec2(300f, 560f), Vec2(300f, 900f), Vec2(300f, 1080f), Vec2(460f, 1080f),
            Vec2(500f, 1420f), Vec2(760f, 1150f),
        ),
    )

    /**
     * Ten waypoints give 3560 units of path, the longest route, with three horizontal runs between
     * x = 500 and x = 180.
     */
    val gauntlet = GameMap(
        id = "gauntlet",
        name = "The Gauntlet",
        description = "Tight switchbacks and relentless waves. For veterans.",
        difficulty = 1.3f,
        waypoints = listOf(
            Vec2(-80f, 260f), Vec2(500f, 260f), Vec2(500f, 520f), Vec2(180f, 520f),
            Vec2(180f, 820f), Vec2(500f, 820f), Vec2(500f, 1080f), Vec2(180f, 1080f),
            Vec2(180f, 1380f), Vec2(1080f, 1380f),
        ),
        slots = listOf(
            Vec2(250f, 120f), Vec2(650f, 390f), Vec2(340f, 660f), Vec2(60f, 680f),
            Vec2(340f, 940f), Vec2(650f, 940f), Vec2(340f, 1220f), Vec2(60f, 1220f),
            Vec2(340f, 1520f), Vec2(700f, 1520f),
        ),
    )

    /**
     * This order is the order byId searches, and difficulty rises from 1.0 to 1.3 along it.
     */
    val all = listOf(meadow, crossroads, gauntlet)

    /** Falls back to the meadow when no map has the given id. */
    fun byId(id: String?) = all.firstOrNull { it.id == id } ?: meadow
}
