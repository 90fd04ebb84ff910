/*
 * Holds the live tower-defense game state for the UI and drives the engine. Game actions pass the
 * current GameState to GameEngine and store the returned state, which Compose observes through
 * mutableStateOf. SharedPreferences keep the chosen map, the speed, the best wave per map, an
 * automatic run save and a separate manual save slot. The automatic save is written when the state
 * is in the READY phase. It is removed when a run is won or lost, restarted, or its map changes.
 * Towers are stored as a colon- and comma-separated string, which parseTowers reads back into
 * TowerSpec values.
 */
package com.brilevio.towerdefense.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

import com.brilevio.towerdefense.engine.GameEngine
import com.brilevio.towerdefense.engine.GameMap
import com.brilevio.towerdefense.engine.GamePath
import com.brilevio.towerdefense.engine.GameState
import com.brilevio.towerdefense.engine.Maps
import com.brilevio.towerdefense.engine.Phase
import com.brilevio.towerdefense.engine.StatKind
import com.brilevio.towerdefense.engine.Tower
import com.brilevio.towerdefense.engine.TowerBranch
import com.brilevio.towerdefense.engine.TowerSpec
import com.brilevio.towerdefense.engine.TowerType
import com.brilevio.towerdefense.engine.Vec2

class GameViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val PREFS = "tower_defense"

        private const val KEY_BEST_PREFIX = "best_wave_"

        private const val KEY_MAP = "current_map"

        /**
         * Keys for the automatic run save; loadState uses them only when the stored map matches
         * the current one.
         */
        private const val KEY_RUN_MAP = "saved_run_map"

        private const val KEY_WAVE = "saved_wave"

        private const val KEY_GOLD = "saved_gold"

        private const val KEY_LIVES = "saved_lives"

        private const val KEY_TOWERS = "saved_towers"

        private const val KEY_SPEED = "game_speed"

        /**
         * Keys for the manual save slot, separate from the automatic keys, so writing one never
         * overwrites the other.
         */
        private const val KEY_MANUAL_MAP = "manual_run_map"

        private const val KEY_MANUAL_WAVE = "manual_wave"

        private const val KEY_MANUAL_GOLD = "manual_gold"

        private const val KEY_MANUAL_LIVES = "manual_lives"

        private const val KEY_MANUAL_TOWERS = "manual_towers"
    }

    private val prefs: SharedPreferences =
        application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The stored id is passed through Maps.byId and read back as .id, so the property holds the id
     * of whatever map that lookup returns, even for a missing key.
     */
    var currentMapId by mutableStateOf(Maps.byId(prefs.getString(KEY_MAP, null)).id)
        private set

    /**
     * Must be initialised before state, because loadState calls engine.newGame or
     * engine.restoreRun during construction.
     */
    private var engine = createEngine(Maps.byId(currentMapId))

    var state by mutableStateOf(loadState())
        private set

    /**
     * Clamped to 1..5, so a bad stored value cannot become a zero or oversized time multiplier.
     */
    var speed by mutableStateOf(prefs.getInt(KEY_SPEED, 1).coerceIn(1, 5))
        private set

    var manualSaved by mutableStateOf(hasManualSave())
        private set

    val maps: List<GameMap> get() = Maps.all

    val path: GamePath get() = engine.path


    val currentMap: GameMap
        get() = Maps.byId(currentMapId)

    /**
     * Scales real frame time by speed and feeds it to the engine in slices of at most 0.05, so
     * higher speeds run more ticks rather than longer ones. For example, dt 0.1 at speed 3 gives
     * 0.3, run as six 0.05 steps. The 0.0001 threshold ends the loop on float leftovers.
     */
    fun advanceFrame(dt: Float) {
        var remaining = dt * speed
        while (remaining > 0.0001f) {
            val step = minOf(0.05f, remaining)
            advance(step)
            remaining -= step
        }
    }

    fun changeSpeed(value: Int) {
        speed = value.coerceIn(1, 5)
        prefs.edit().putInt(KEY_SPEED, speed).apply()
    }

    fun startWave() {
        state = engine.startWave(state)
    }

    fun selectTower(towerId: Long?) {
        state = engine.selectTower(state, towerId)
    }

    fun setBuilding(type: TowerType?) {
        state = engine.setBuilding(state, type)
    }

    fun placeTower(position: Vec2, type: TowerType) {
        state = engine.build(state, position, type)
        persistIfReady()
    }

    fun upgrade(towerId: Long) {
        state = engine.upgrade(state, towerId)
        persistIfReady()
    }

    fun upgradeStat(towerId: Long, kind: StatKind) {
        state = engine.upgradeStat(state, towerId, kind)
        persistIfReady()
    }

    fun downgradeStat(towerId: Long, kind: StatKind) {
        state = engine.downgradeStat(state, towerId, kind)
        persistIfReady()
    }

    fun sell(towerId: Long) {
        state = engine.sell(state, towerId)
        persistIfReady()
    }

    fun moveTower(towerId: Long, position: Vec2) {
        state = engine.moveTower(state, towerId, position)
        persistIfReady()
    }

    fun chooseBranch(towerId: Long, branch: TowerBranch) {
        state = engine.chooseBranch(state, towerId, branch)
        persistIfReady()
    }

    fun activateAbility(towerId: Long) {
        state = engine.activateAbility(state, towerId)
    }

    /**
     * Drops the automatic save but keeps this map's best wave for the new game.
     */
    fun restart() {
        clearSavedRun()
        state = engine.newGame(bestFor(currentMapId))
    }

    fun selectMap(map: GameMap) {
        // Reselecting the current map returns early, so the run in progress is not wiped.
        if (map.id == currentMapId) return

        currentMapId = map.id
        prefs.edit().putString(KEY_MAP, map.id).apply()
        engine = createEngine(map)
        clearSavedRun()
        state = engine.newGame(bestFor(map.id))
    }

    fun saveManual() {
        // Manual saves are taken only in READY, the same phase in which automatic saves are
        // written.
        if (state.phase != Phase.READY) return
        prefs.edit()
            .putString(KEY_MANUAL_MAP, currentMapId)
            .putInt(KEY_MANUAL_WAVE, state.wave)
            .putInt(KEY_MANUAL_GOLD, state.gold)
            .putInt(KEY_MANUAL_LIVES, state.lives)
            .putString(KEY_MANUAL_TOWERS, serializeTowers(state.towers))
            .apply()
        manualSaved = true
    }

    fun loadManual() {
        // Returns early when the slot is empty; the map key alone marks whether a manual save
        // exists, as hasManualSave also checks.
        val mapId = prefs.getString(KEY_MANUAL_MAP, null) ?: return
        val map = Maps.byId(mapId)
        // Map and engine are rebuilt only when the saved map differs from the current one.
        if (map.id != currentMapId) {
            currentMapId = map.id
            prefs.edit().putString(KEY_MAP, map.id).apply()
            engine = createEngine(map)
        }
        val wave = prefs.getInt(KEY_MANUAL_WAVE, 0)
        val gold = prefs.getInt(KEY_MANUAL_GOLD, GameEngine.START_GOLD)
        val lives = prefs.getInt(KEY_MANUAL_LIVES, GameEngine.START_LIVES)
        val specs = parseTowers(prefs.getString(KEY_MANUAL_TOWERS, "").orEmpty())
        state = engine.restoreRun(wave, gold, lives, specs, bestFor(map.id))
        // Copies the loaded run into the automatic save so a relaunch resumes it; the manual slot
        // stays in place.
        saveRun()
    }

    fun deleteManual() {
        prefs.edit()
            .remove(KEY_MANUAL_MAP)
            .remove(KEY_MANUAL_WAVE)
            .remove(KEY_MANUAL_GOLD)
            .remove(KEY_MANUAL_LIVES)
            .remove(KEY_MANUAL_TOWERS)
            .apply()
        manualSaved = false
    }

    fun bestFor(mapId: String): Int = prefs.getInt(KEY_BEST_PREFIX + mapId, 0)

    private fun hasManualSave(): Boolean = prefs.getString(KEY_MANUAL_MAP, null) != null

    private fun createEngine(map: GameMap): GameEngine =
        GameEngine(GamePath(map.waypoints), map.difficulty)

    private fun bestKey(mapId: String): String = KEY_BEST_PREFIX + mapId

    /**
     * Runs one engine tick. A new best wave is persisted at once. The run save changes only when
     * the phase leaves RUNNING: returning to READY stores it, while WON or LOST clears it.
     */
    private fun advance(dt: Float) {
        val previous = state
        state = engine.tick(state, dt)
        if (state.bestWave > previous.bestWave) {
            prefs.edit().putInt(bestKey(currentMapId), state.bestWave).apply()
        }

        if (previous.phase == Phase.RUNNING && state.phase != Phase.RUNNING) {
            when (state.phase) {
                Phase.READY -> saveRun()

                Phase.WON, Phase.LOST -> clearSavedRun()

                else -> Unit
            }
        }
    }

    /**
     * Saving only in READY keeps the stored run at a between-waves state, like the save advance
     * makes when a wave ends. Edits made during a wave reach storage through that later save.
     */
    private fun persistIfReady() {
        if (state.phase == Phase.READY) saveRun()
    }

    private fun loadState(): GameState {
        val best = bestFor(currentMapId)
        val runMap = prefs.getString(KEY_RUN_MAP, null)
        val savedWave = prefs.getInt(KEY_WAVE, 0)

        // Starts fresh when the save belongs to another map, is absent (wave 0), or records a wave
        // at or beyond TOTAL_WAVES.
        if (runMap != currentMapId || savedWave <= 0 || savedWave >= GameEngine.TOTAL_WAVES) {
            return engine.newGame(best)
        }

        val gold = prefs.getInt(KEY_GOLD, GameEngine.START_GOLD)
        val lives = prefs.getInt(KEY_LIVES, GameEngine.START_LIVES)
        val specs = parseTowers(prefs.getString(KEY_TOWERS, "").orEmpty())
        return engine.restoreRun(savedWave, gold, lives, specs, best)
    }

    /**
     * Also writes the best wave, so it stays in step with the saved run for the current map.
     */
    private fun saveRun() {
        prefs.edit()
            .putString(KEY_RUN_MAP, currentMapId)
            .putInt(KEY_WAVE, state.wave)
            .putInt(KEY_GOLD, state.gold)
            .putInt(KEY_LIVES, state.lives)
            .putString(KEY_TOWERS, serializeTowers(state.towers))
            .putInt(bestKey(currentMapId), state.bestWave)
            .apply()
    }

    /**
     * Leaves the best-wave key and the manual slot untouched.
     */
    private fun clearSavedRun() {
        prefs.edit()
            .remove(KEY_RUN_MAP)
            .remove(KEY_WAVE)
            .remove(KEY_GOLD)
            .remove(KEY_LIVES)
            .remove(KEY_TOWERS)
            .apply()
    }

    /**
     * Encodes each tower as type:x:y:level:branches:damageUp:rateUp:shotsUp:skillUp and joins the
     * towers with commas. For example, an ARCHER at (3.5, 2.0), level 2, with no branches, gives
     * ARCHER:3.5:2.0:2:-:0:0:0:0.
     */
    private fun serializeTowers(towers: List<Tower>): String = towers.joinToString(",") { t ->
        val branches = if (t.branches.isEmpty()) {
            "-"
        } else {
            // Branches are joined with | so they cannot clash with the : and , separators. An
            // empty list is written as - so the field is never blank.
            t.branches.joinToString("|") { it.name }
        }
        listOf(
            t.type.name,
            t.position.x,
            t.position.y,
            t.level,
            branches,
            t.damageUp,
            t.rateUp,
            t.shotsUp,
            t.skillUp,
        )
            .joinToString(":")
    }

    /**
     * Skips blank or malformed entries instead of failing. The first five fields are required, and
     * the four upgrade counts default to 0 when absent, so shorter entries still load.
     */
    private fun parseTowers(raw: String): List<TowerSpec> = raw
        .split(",")
        .mapNotNull { entry ->
            if (entry.isBlank()) return@mapNotNull null

            val parts = entry.split(":")
            if (parts.size < 5) return@mapNotNull null

            val type = parts[0].parseTowerType() ?: return@mapNotNull null
            val x = parts[1].toFloatOrNull() ?: return@mapNotNull null
            val y = parts[2].toFloatOrNull() ?: return@mapNotNull null
            val level = parts[3].toIntOrNull() ?: return@mapNotNull null
            val branches = if (parts[4] == "-") {
                emptyList()
            } else {
                // Unknown branch names are dropped one by one rather than rejecting the whole
                // tower.
                parts[4].split("|").mapNotNull { runCatching { TowerBranch.valueOf(it) }.getOrNull() }
            }
            val damageUp = parts.getOrNull(5)?.toIntOrNull() ?: 0
            val rateUp = parts.getOrNull(6)?.toIntOrNull() ?: 0
            val shotsUp = parts.getOrNull(7)?.toIntOrNull() ?: 0
            val skillUp = parts.getOrNull(8)?.toIntOrNull() ?: 0
            TowerSpec(type, x, y, level, branches, damageUp, rateUp, shotsUp, skillUp)
        }

    /**
     * Maps a few names onto current types before trying valueOf; any other unknown name returns
     * null, and parseTowers then skips the entry.
     */
    private fun String.parseTowerType(): TowerType? = when (this) {
        "ARROW" -> TowerType.ARCHER
        "FROST" -> TowerType.MAGE
        "CANNON" -> TowerType.MAGE
        else -> runCatching { TowerType.valueOf(this) }.getOrNull()
    }
}
