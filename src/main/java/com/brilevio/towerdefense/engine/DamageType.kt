/*
 * Three damage categories, matching the first three DamageColors constants by name.
 */
package com.brilevio.towerdefense.engine

enum class DamageType { PHYSICAL, MAGIC, FIRE }
