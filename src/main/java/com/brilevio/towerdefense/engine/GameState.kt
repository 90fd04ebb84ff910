package com.brilevio.towerdefense.engine

/** Immutable snapshot of the game. */
data class GameState(
    val phase: Phase = Phase.READY,
    val wave: Int = 0,
    val totalWaves: Int = GameEngine.TOTAL_WAVES,
    val gold: Int = GameEngine.START_GOLD,
    val lives: Int = GameEngine.START_LIVES,
    val enemies: List<Enemy> = emptyList(),
    val towers: List<Tower> = emptyList(),
    val projectiles: List<Projectile> = emptyList(),
    val effects: List<Effect> = emptyList(),
    val floatingTexts: List<FloatingText> = emptyList(),
    val spawnQueue: List<SpawnEvent> = emptyList(),
    val waveClock: Float = 0f,
    val selectedTowerId: Long? = null,
    val building: TowerType? = null,
    val bestWave: Int = 0,
    val bossAnnouncement: Float = 0f,
    val time: Float = 0f,
)
