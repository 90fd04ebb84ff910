/*
 * One scheduled enemy spawn of a type at a time; elite defaults false.
 */
package com.brilevio.towerdefense.engine

data class SpawnEvent(val type: EnemyType, val time: Float, val elite: Boolean = false)
