package com.brilevio.towerdefense.engine

/** Path and slots of the meadow map. */
object Level {
    /**
     * Aliases the meadow map, so Level always follows Maps.meadow.
     */
    val waypoints = Maps.meadow.waypoints
    /**
     * These are the meadow slots, as built into Maps.
     */
    val slots = Maps.meadow.slots
}
