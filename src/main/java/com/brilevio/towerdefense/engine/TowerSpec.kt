/*
 * Holds a tower's type, position, level, branch list and upgrade counts as one immutable value.
 */
package com.brilevio.towerdefense.engine

data class TowerSpec(
    val type: TowerType,
    val x: Float,
    val y: Float,
    val level: Int,
    val branches: List<TowerBranch> = emptyList(),
    val damageUp: Int = 0,
    val rateUp: Int = 0,
    val shotsUp: Int = 0,
    val skillUp: Int = 0
)
