/*
 * Four per-tower stats that can be upgraded, each with a display title.
 */
package com.brilevio.towerdefense.engine

enum class StatKind(val title: String) {
    DAMAGE("Damage"),
    RATE("Atk Speed"),
    SHOTS("Shots"),
    SKILL("Skill"),
}
