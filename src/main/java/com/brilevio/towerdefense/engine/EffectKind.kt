package com.brilevio.towerdefense.engine

/** Kinds of visual effect. */
enum class EffectKind { BURST, SPLASH, CHAIN, BURN, FROST, STUN, DEATH, PORTAL, LEVEL_UP, MUZZLE, BOSS }
