/*
 * Opaque ARGB colors for each damage type, plus one for critical hits.
 */
package com.brilevio.towerdefense.engine

object DamageColors {
    const val PHYSICAL = 0xFFE6F2E8
    const val MAGIC = 0xFFB39DDB
    const val FIRE = 0xFFFF8A65
    const val CRIT = 0xFFFFD54F
}
