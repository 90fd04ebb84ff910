/*
 * Five fixed categories that a Projectile stores in its kind field.
 */
package com.brilevio.towerdefense.engine

enum class ProjectileKind { ARROW, ORB, LANCE, FIREBALL, LIGHTNING }
