/*
 * Four phases of a game; GameState starts in READY.
 */
package com.brilevio.towerdefense.engine

enum class Phase { READY, RUNNING, WON, LOST }
