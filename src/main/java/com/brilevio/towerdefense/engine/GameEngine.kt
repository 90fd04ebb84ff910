/*
 * Runs a tower-defense simulation as a series of state transitions. Each public method takes a
 * GameState and returns a new one, and returns the input untouched when an action is rejected.
 * Player actions (build, upgrade, stat buys, branch choice, sell, move, ability) change gold and
 * the tower list. startWave queues a scripted spawn schedule, and tick advances spawning,
 * movement, status effects, tower fire, projectile hits and wave completion, in that order. The
 * engine keeps an id counter and a seeded random source across calls, so ids are unique per engine
 * and crit rolls depend on call order. isValidPlacement holds the placement rules shared by
 * building and moving.
 */
package com.brilevio.towerdefense.engine

import kotlin.random.Random

/**
 * Placement limits: the keep-out margin from the field edge, the minimum centre-to-centre spacing
 * between towers, and the minimum distance from the road polyline.
 */
private const val PLACEMENT_MARGIN = 40f

private const val MIN_TOWER_SPACING = 66f

private const val MIN_ROAD_DISTANCE = 88f

/**
 * Rejects a spot when the tower cap is reached, when it lies outside the box 40..960 by 40..1560,
 * when it is closer than 88 to the path, or when it is closer than 66 to any listed tower. Callers
 * decide which towers count: moveTower passes only the others, so a tower never blocks its own new
 * spot. Example: with a tower at (200, 200), the spot (250, 200) is 50 away and fails spacing.
 */
fun isValidPlacement(position: Vec2, towers: List<Tower>, path: GamePath, towerCount: Int): Boolean {
    if (towerCount >= GameEngine.MAX_TOWERS) return false
    if (
        position.x < PLACEMENT_MARGIN ||
        position.x > 960f ||
        position.y < PLACEMENT_MARGIN ||
        position.y > 1560f
    ) return false
    if (path.distanceTo(position) < MIN_ROAD_DISTANCE) return false
    return towers.none { it.position.distanceTo(position) < MIN_TOWER_SPACING }
}

/**
 * Pure game-logic reducer. No Android, no Compose: every method takes a [GameState]
 * and returns the next [GameState], so the whole simulation is deterministic and
 * unit-testable.
 */
class GameEngine(
    val path: GamePath,
    private val difficulty: Float = 1f,
) {
    /**
     * Shared counter for every id the engine hands out: towers, enemies, projectiles, effects and
     * texts. It lives on the engine rather than in GameState, so ids keep rising across calls and
     * across restored runs.
     */
    private var nextId = 1L

    // Fixed seed: identical towers + identical map fire identically.
    private val random = Random(0xC0FFEE)

    /**
     * Fresh run with the GameState defaults, carrying over only the best wave reached so far.
     */
    fun newGame(bestWave: Int = 0): GameState = GameState(bestWave = bestWave)

    /**
     * Resume a run the player saved mid-battle. Rebuilds towers from their saved
     * spec (clamped), but always starts the current wave from scratch in READY —
     * no enemies are persisted. A wave outside 1 until TOTAL_WAVES restores as a fresh game.
     */
    fun restoreRun(
        wave: Int,
        gold: Int,
        lives: Int,
        towers: List<TowerSpec>,
        bestWave: Int,
    ): GameState {
        // Both wave 0 and wave TOTAL_WAVES are rejected here, so a restored run always leaves
        // startWave a next wave within TOTAL_WAVES.
        if (wave <= 0 || wave >= TOTAL_WAVES) return newGame(bestWave)

        // The saved wave becomes the current wave number, and the next startWave begins wave + 1
        // from here.
        var s = GameState(
            phase = Phase.READY,
            wave = wave,
            gold = gold,
            lives = lives,
            bestWave = bestWave,
        )
        for (spec in towers) {
            // Level is clamped to 1..MAX_LEVEL and each stat level to 0..MAX_STAT, so out-of-range
            // saved values are pulled back into the ranges the engine uses.
            val level = spec.level.coerceIn(1, MAX_LEVEL)
            // A max-level tower saved with one branch gets every branch of its type, matching what
            // upgrade grants. Otherwise only branches valid for the type survive, duplicates are
            // removed and at most two are kept.
            val branches = if (level >= MAX_LEVEL && spec.branches.size == 1) {
                spec.type.branches() // auto-choose the missing evolution path
            } else {
                spec.branches.filter { it in spec.type.branches() }.distinct().take(2)
            }
            val tower = Tower(
                id = nextId++,
                type = spec.type,
                position = Vec2(spec.x, spec.y),
                level = level,
                branches = branches,
                cooldown = 0f,
                abilityCooldown = 0f,
                invested = spec.type.cost * level,
                damageUp = spec.damageUp.coerceIn(0, MAX_STAT),
                rateUp = spec.rateUp.coerceIn(0, MAX_STAT),
                shotsUp = spec.shotsUp.coerceIn(0, MAX_STAT),
                skillUp = spec.skillUp.coerceIn(0, MAX_STAT),
            )
            // Towers are appended in saved order, and each takes the next id.
            s = s.copy(towers = s.towers + tower)
        }
        return s
    }

    fun startWave(state: GameState): GameState {
        // A wave can only start from READY and never past totalWaves; otherwise the state comes
        // back as is.
        if (state.phase != Phase.READY) return state
        val next = state.wave + 1
        if (next > state.totalWaves) return state
        // Boss waves set a 3.5 s announcement, which tick counts down.
        return state.copy(
            phase = Phase.RUNNING,
            wave = next,
            spawnQueue = generateWave(next),
            waveClock = 0f,
            bossAnnouncement = if (next in BOSS_WAVES) 3.5f else 0f,
        )
    }

    /**
     * Selecting a tower cancels build mode; clearing the selection (null) leaves build mode as it
     * was.
     */
    fun selectTower(state: GameState, towerId: Long?): GameState =
        state.copy(selectedTowerId = towerId, building = if (towerId != null) null else state.building)

    /**
     * Mirror of selectTower: choosing a build type clears the selection, and null keeps it.
     */
    fun setBuilding(state: GameState, type: TowerType?): GameState =
        state.copy(building = type, selectedTowerId = if (type != null) null else state.selectedTowerId)

    /**
     * Each failed check returns the state unchanged: run over, tower cap, type still locked for
     * the current wave, too little gold, then placement. The new tower starts at level 1 with no
     * branch, and invested equals its cost.
     */
    fun build(state: GameState, position: Vec2, type: TowerType): GameState {
        if (state.phase == Phase.WON || state.phase == Phase.LOST) return state
        if (state.towers.size >= MAX_TOWERS) return state
        if (state.wave < type.unlockWave) return state
        if (state.gold < type.cost) return state
        if (!isValidPlacement(position, state.towers, path, state.towers.size)) return state

        val tower = Tower(
            id = nextId++,
            type = type,
            position = position,
            level = 1,
            branches = emptyList(),
            cooldown = 0f,
            abilityCooldown = 0f,
            invested = type.cost,
        )
        return state.copy(gold = state.gold - type.cost, towers = state.towers + tower, selectedTowerId = null)
    }

    fun upgrade(state: GameState, towerId: Long): GameState {
        val tower = state.towers.find { it.id == towerId } ?: return state
        // No gold is spent while a branch choice is pending or once the tower is maxed out. Unlike
        // build, upgrade does not check the phase.
        if (tower.needsBranch || tower.maxedOut) return state
        val cost = tower.upgradeCost
        if (state.gold < cost) return state

        val newLevel = tower.level + 1
        // Reaching the max level with one branch chosen grants the type's remaining
        // evolution branch. Earlier levels keep whatever the player chose.
        val branches = if (newLevel >= MAX_LEVEL && tower.branches.size == 1) {
            tower.type.branches()
        } else {
            tower.branches
        }
        // invested grows by exactly the gold paid for this level.
        val upgraded = tower.copy(level = newLevel, branches = branches, invested = tower.invested + cost)
        return state.copy(
            gold = state.gold - cost,
            towers = state.towers.map { if (it.id == towerId) upgraded else it },
        )
    }

    // Lv0..Lv5 sub-upgrades bought with coins, purchasable until the run ends (even mid-battle).
    fun upgradeStat(state: GameState, towerId: Long, kind: StatKind): GameState {
        if (state.phase == Phase.WON || state.phase == Phase.LOST) return state
        val tower = state.towers.find { it.id == towerId } ?: return state
        // statMaxed and statCost come from Tower. The stat rises by exactly one level, and its
        // cost is added to invested.
        if (tower.statMaxed(kind)) return state
        val cost = tower.statCost(kind)
        if (state.gold < cost) return state

        // The when picks which counter to raise, and the trailing copy records the spend on
        // whichever copy was built.
        val upgraded = tower.let {
            when (kind) {
                StatKind.DAMAGE -> it.copy(damageUp = it.damageUp + 1)
                StatKind.RATE -> it.copy(rateUp = it.rateUp + 1)
                StatKind.SHOTS -> it.copy(shotsUp = it.shotsUp + 1)
                StatKind.SKILL -> it.copy(skillUp = it.skillUp + 1)
            }
        }.copy(invested = tower.invested + cost)

        return state.copy(
            gold = state.gold - cost,
            towers = state.towers.map { if (it.id == towerId) upgraded else it },
        )
    }

    // Refund one purchased Lv of a stat for half its current stat cost. Works until
    // the run ends, even mid-battle.
    fun downgradeStat(state: GameState, towerId: Long, kind: StatKind): GameState {
        if (state.phase == Phase.WON || state.phase == Phase.LOST) return state
        val tower = state.towers.find { it.id == towerId } ?: return state
        // A stat at level 0 has nothing to refund.
        if (tower.statLevel(kind) <= 0) return state
        // The refund uses statCost at the current level, before lowering, and is halved with
        // integer division: a cost of 45 refunds 22.
        val refund = tower.statCost(kind) / 2

        val downgraded = tower.let {
            when (kind) {
                StatKind.DAMAGE -> it.copy(damageUp = (it.damageUp - 1).coerceAtLeast(0))
                StatKind.RATE -> it.copy(rateUp = (it.rateUp - 1).coerceAtLeast(0))
                StatKind.SHOTS -> it.copy(shotsUp = (it.shotsUp - 1).coerceAtLeast(0))
                StatKind.SKILL -> it.copy(skillUp = (it.skillUp - 1).coerceAtLeast(0))
            }
        }.copy(invested = (tower.invested - refund).coerceAtLeast(0))

        return state.copy(
            gold = state.gold + refund,
            towers = state.towers.map { if (it.id == towerId) downgraded else it },
        )
    }

    fun chooseBranch(state: GameState, towerId: Long, branch: TowerBranch): GameState {
        val tower = state.towers.find { it.id == towerId } ?: return state
        // A branch can be picked once, only from BRANCH_LEVEL onward, and only when none is set.
        // It costs no gold and must be one of the type's branches.
        if (tower.level < BRANCH_LEVEL || tower.branches.isNotEmpty()) return state
        if (branch !in tower.type.branches()) return state
        return state.copy(
            towers = state.towers.map { if (it.id == towerId) it.copy(branches = listOf(branch)) else it },
        )
    }

    /**
     * Selling works in any phase. It credits sellValue and always clears the selection, even if
     * another tower was selected.
     */
    fun sell(state: GameState, towerId: Long): GameState {
        val tower = state.towers.find { it.id == towerId } ?: return state
        return state.copy(
            gold = state.gold + tower.sellValue,
            towers = state.towers.filter { it.id != towerId },
            selectedTowerId = null,
        )
    }

    // Relocate a tower for free; the new position must be valid against the other towers.
    fun moveTower(state: GameState, towerId: Long, position: Vec2): GameState {
        if (state.phase == Phase.WON || state.phase == Phase.LOST) return state
        // An unknown id returns the state unchanged.
        state.towers.find { it.id == towerId } ?: return state
        val others = state.towers.filter { it.id != towerId }
        // Validation runs against the other towers and their count, so a move is still allowed
        // when all MAX_TOWERS towers are built.
        if (!isValidPlacement(position, others, path, others.size)) return state
        return state.copy(towers = state.towers.map { if (it.id == towerId) it.copy(position = position) else it })
    }

    fun activateAbility(state: GameState, towerId: Long): GameState {
        if (state.phase != Phase.RUNNING) return state
        val tower = state.towers.find { it.id == towerId } ?: return state
        // Abilities fire only mid-wave, only at max level, and only once the ability cooldown has
        // run out.
        if (tower.level < MAX_LEVEL || tower.abilityCooldown > 0f) return state

        val spec = tower.type.abilitySpec()
        val range = TowerMath.range(tower)
        val enemies = state.enemies.toMutableList()
        val effects = state.effects.toMutableList()
        val texts = state.floatingTexts.toMutableList()
        var gold = state.gold
        // Ability damage is the tower's normal damage times the type multiplier; the Warlord aura
        // does not apply here.
        val damage = TowerMath.damage(tower) * spec.mult
        var hit = false

        // The loop walks the original list but edits the mutable copy by id, because kills remove
        // entries and shift the indexes.
        for (e in state.enemies) {
            val pos = path.positionAt(e.distance)
            if (pos.distanceTo(tower.position) > range) continue
            val i = enemies.indexOfFirst { it.id == e.id }
            if (i < 0) continue
            hit = true

            val pre = enemies[i]
            // The ability uses the tower's own damage type and armor pierce. On a kill the reward
            // is paid at once and no status effect is applied.
            val (hitEnemy, dealt) = applyDamage(pre, damage, TowerMath.damageType(tower), TowerMath.armorPierce(tower))
            var next = hitEnemy
            if (next.hp <= 0f) {
                enemies.removeAt(i)
                effects.add(deathEffect(pre))
                texts.add(damageText(pre, dealt.toInt(), spec.effectColor))
                gold += pre.reward
                continue
            }
            // Survivors get the spec's extras. Slow and burn keep the stronger and longer of old
            // and new, stun skips stun-immune types, and knockback pulls the enemy back along the
            // path, never before the start and never for bosses.
            if (spec.slowFactor < 1f) next = applySlow(next, spec.slowFactor, spec.slowDuration)
            if (spec.burnDps > 0f) next = applyBurn(next, spec.burnDps, spec.burnDuration)
            if (spec.stun > 0f && !next.type.stunImmune) next = next.copy(stunTimer = maxOf(next.stunTimer, spec.stun))
            if (spec.knockback > 0f && !next.type.isBoss) {
                next = next.copy(distance = (next.distance - spec.knockback).coerceAtLeast(0f))
            }
            enemies[i] = next
            texts.add(damageText(next, dealt.toInt(), spec.effectColor))
        }
        // When nothing was in range the original state is returned, so the cooldown is not spent.
        if (!hit) return state

        // One burst covers the whole range; the tower flashes and its ability cooldown restarts
        // from abilityCooldown.
        effects.add(Effect(nextId++, tower.position, maxRadius = range, ttl = 0.7f, maxTtl = 0.7f, color = spec.effectColor, kind = EffectKind.BURST))
        val cd = abilityCooldown(tower)
        return state.copy(
            enemies = enemies.toList(),
            towers = state.towers.map { if (it.id == towerId) it.copy(abilityCooldown = cd, flash = 0.3f) else it },
            effects = effects,
            floatingTexts = texts,
            gold = gold,
        )
    }

    /** Cooldown shrinks with the skill stat but never below a floor. */
    private fun abilityCooldown(tower: Tower): Float =
        (Abilities.COOLDOWN * (1f - 0.08f * tower.skillUp)).coerceAtLeast(6f)

    // Each tower type's ability parameters.
    private fun TowerType.abilitySpec(): AbilitySpec = when (this) {
        // Every type hits for a multiple of its damage. MAGE adds slow and burn, WARRIOR a 1.2 s
        // stun, CAVALRY a 90-unit knockback and DRAGON a stronger, longer burn.
        TowerType.ARCHER -> AbilitySpec(mult = 2.5f, effectColor = color)
        TowerType.MAGE -> AbilitySpec(mult = 2.0f, effectColor = color,
            slowFactor = 0.45f, slowDuration = 2.5f, burnDps = 20f, burnDuration = 3f)
        TowerType.WARRIOR -> AbilitySpec(mult = 2.5f, stun = 1.2f, effectColor = color)
        TowerType.CAVALRY -> AbilitySpec(mult = 3.0f, knockback = 90f, effectColor = color)
        TowerType.DRAGON -> AbilitySpec(mult = 3.0f, burnDps = 30f, burnDuration = 4f, effectColor = color)
    }

    /** Advance the simulation by [dt] seconds. Returns the state unchanged unless it is READY or RUNNING. */
    fun tick(state: GameState, dt: Float): GameState {
        // A zero or negative step changes nothing, not even time.
        if (dt <= 0f) return state
        // The boss banner counts down in both READY and RUNNING.
        val announcement = (state.bossAnnouncement - dt).coerceAtLeast(0f)

        // Animate transient visuals while waiting between waves.
        if (state.phase == Phase.READY) {
            // Between waves only the visuals, the banner and the clock advance; enemies, towers
            // and gold stay frozen.
            return state.copy(
                effects = fadeEffects(state.effects, dt),
                floatingTexts = fadeTexts(state.floatingTexts, dt),
                bossAnnouncement = announcement,
                time = state.time + dt,
            )
        }
        // In WON and LOST, time stops and the state is returned unchanged.
        if (state.phase != Phase.RUNNING) return state

        // ---- 1. Spawn ----
        val clock = state.waveClock + dt
        // Events due by the advanced clock spawn this tick, and the rest stay queued. With a large
        // dt several events spawn together, all at distance 0.
        val spawns = state.spawnQueue.filter { it.time <= clock }
        val pendingSpawns = state.spawnQueue.filter { it.time > clock }
        val enemies = state.enemies.toMutableList()
        // New enemies join before movement, so they already move and age on their first tick.
        spawns.forEach { enemies.add(spawnEnemy(it, state.wave)) }

        // ---- 2. Move + status effects ----
        var lives = state.lives
        var gold = state.gold
        val effects = state.effects.toMutableList()
        val texts = state.floatingTexts.toMutableList()
        // surviving collects enemies still alive and on the path after this tick. The slam and
        // projectile steps later remove kills from it in place.
        val surviving = mutableListOf<Enemy>()

        for (raw in enemies) {
            // All timers tick down and clamp at 0 before effects apply, so an expired slow, burn
            // or stun reads as inactive.
            var e = raw.copy(
                age = raw.age + dt,
                slowTimer = (raw.slowTimer - dt).coerceAtLeast(0f),
                burnTimer = (raw.burnTimer - dt).coerceAtLeast(0f),
                stunTimer = (raw.stunTimer - dt).coerceAtLeast(0f),
                flash = (raw.flash - dt).coerceAtLeast(0f),
            )

            // Burn deals FIRE damage of burnDps * dt with no armor pierce, and the floor in
            // applyDamage makes each tick deal at least 1. A burn kill pays the reward and shows a
            // death effect but no damage text.
            if (e.burnTimer > 0f) {
                val (afterBurn, _) = applyDamage(e, e.burnDps * dt, DamageType.FIRE, 0f)
                e = afterBurn
            }
            if (e.hp <= 0f) {
                gold += e.reward
                effects.add(deathEffect(e))
                continue
            }

            // Stunned enemies stand still but still burn and age.
            if (e.stunTimer <= 0f) {
                // The multiplier is built from the stored slowFactor and the type's slowResist;
                // with resist 1 it stays 1 whatever the slow.
                val slowMult = if (e.slowTimer > 0f) 1f - (1f - e.slowFactor) * (1f - e.type.slowResist) else 1f
                // Mid-wave escalation: enemies speed up the longer they live (capped at +60%).
                val ramp = 1f + (e.type.speedRamp * e.age).coerceAtMost(0.6f)
                // Example: a Warg Cavalry (speedRamp 0.08) aged 5 s moves at 1.4x, and reaches the
                // +0.6 cap at 7.5 s.
                val step = e.speed * slowMult * ramp * dt
                val newDistance = e.distance + step
                // Reaching the path end costs one life per enemy, pays no reward and removes the
                // enemy; a portal flash marks the exit.
                if (newDistance >= path.length) {
                    lives -= 1
                    effects.add(Effect(nextId++, path.positionAt(path.length), maxRadius = 34f, ttl = 0.45f, maxTtl = 0.45f, color = 0xFFE57373L, kind = EffectKind.PORTAL))
                    continue
                }
                e = e.copy(distance = newDistance)
            }
            surviving.add(e)
        }

        // ---- 3. Towers fire ----
        val towers = ArrayList<Tower>(state.towers.size)
        // Holds existing projectiles plus any fired this tick; new ones already move in step 4 of
        // the same tick.
        val projectiles = state.projectiles.toMutableList()
        // Warlord towers radiate an aura that boosts nearby towers' damage and rate.
        val warlords = state.towers.filter { it.type == TowerType.WARRIOR && it.has(TowerBranch.WARLORD) }
        // Each tower's timers tick down first. Aura multipliers are read from tower positions as
        // they were at the start of the tick.
        for (tower in state.towers) {
            var t = tower.copy(
                cooldown = (tower.cooldown - dt).coerceAtLeast(0f),
                abilityCooldown = (tower.abilityCooldown - dt).coerceAtLeast(0f),
                flash = (tower.flash - dt).coerceAtLeast(0f),
            )
            // The boost comes from every other Warlord in aura range; a Warlord never boosts
            // itself.
            val dmgMult = auraDamageMult(tower, warlords)
            val rateMult = auraRateMult(tower, warlords)

            // Warrior differentiates by branch:
            //  - No branch: ground-slam hitting every enemy within 100.
            //  - Guardian: wider slam that stuns, on a long timer.
            //  - Other branches: no slam.
            if (tower.type == TowerType.WARRIOR) {
                val isGuardian = tower.has(TowerBranch.GUARDIAN)
                val slammer = isGuardian || tower.branches.isEmpty()
                if (slammer && t.cooldown <= 0f) {
                    val slamRadius = if (isGuardian) 130f else 100f
                    // The slam triggers only when an enemy stands within the radius, measured
                    // against enemies already moved this tick.
                    val hasTarget = surviving.any { path.positionAt(it.distance).distanceTo(tower.position) <= slamRadius }
                    if (hasTarget) {
                        // warriorSlam edits surviving in place, so later towers in this loop never
                        // target enemies it killed.
                        val bounty = warriorSlam(tower, surviving, dmgMult, slamRadius, stun = isGuardian, effects, texts)
                        gold += bounty
                        effects.add(
                            Effect(
                                nextId++, tower.position, maxRadius = slamRadius,
                                ttl = if (isGuardian) 0.45f else 0.3f,
                                maxTtl = if (isGuardian) 0.45f else 0.3f,
                                color = if (isGuardian) TowerBranch.GUARDIAN.color else tower.type.color,
                                kind = if (isGuardian) EffectKind.STUN else EffectKind.BURST,
                            ),
                        )
                        // Guardian reloads on a fixed 4 s and the plain slam on the tower's fire
                        // interval, and both shrink with the rate aura. Example: at rateMult 1.3
                        // the Guardian waits about 3.08 s.
                        t = t.copy(cooldown = if (isGuardian) 4.0f / rateMult else TowerMath.fireInterval(tower) / rateMult, flash = 0.18f)
                    } else {
                        // With nothing in reach, the warrior checks again after 0.25 s.
                        t = t.copy(cooldown = 0.25f)
                    }
                }
                // Warriors of every branch skip the projectile path below.
                towers.add(t)
                continue
            }

            // A tower fires only once its cooldown has run out and an enemy is in range. Otherwise
            // the cooldown stays at 0 and it tries again next tick.
            if (t.cooldown <= 0f) {
                val targets = acquireTargets(surviving, tower)
                if (targets.isNotEmpty()) {
                    fire(tower, targets, projectiles, dmgMult)
                    // The reload divides the fire interval by the rate aura: 1.0 s at rateMult 1.3
                    // becomes about 0.77 s.
                    t = t.copy(cooldown = TowerMath.fireInterval(tower) / rateMult, flash = 0.12f)
                    effects.add(Effect(nextId++, tower.position, 22f, ttl = 0.12f, maxTtl = 0.12f, color = TowerMath.projectileColor(tower), kind = EffectKind.MUZZLE))
                }
            }
            towers.add(t)
        }

        // ---- 4. Projectiles ----
        val stillFlying = mutableListOf<Projectile>()
        for (p in projectiles) {
            // A projectile whose target is gone (killed or escaped) is dropped without any effect.
            val idx = surviving.indexOfFirst { it.id == p.targetId }
            if (idx >= 0) {
                val targetPos = path.positionAt(surviving[idx].distance)
                val delta = targetPos - p.position
                val dist = delta.length()
                // Projectiles home in: the direction is recomputed toward the target's current
                // position each tick, and the old one is kept when almost on top of it.
                val dir = if (dist > 0.01f) delta.normalized() else p.direction
                val step = p.speed * dt
                // A hit lands when the target is within this tick's travel plus 14, so fast shots
                // land instead of passing the target. Example: speed 600 at dt 0.016 covers 9.6,
                // so the hit registers within 23.6.
                if (dist <= step + 14f) {
                    // resolveHit removes kills from surviving, so later projectiles in this loop
                    // aimed at them are dropped.
                    gold += resolveHit(p.copy(direction = dir), surviving, effects, texts)
                    continue
                }
                stillFlying.add(p.copy(position = p.position + dir * step, direction = dir))
            }
        }

        // ---- 5. Wave flow ----
        val fadedEffects = fadeEffects(effects, dt)
        // Effects and texts created this tick are also faded by dt, so their first frame already
        // counts.
        val fadedTexts = fadeTexts(texts, dt)

        var phase = Phase.RUNNING
        var bestWave = state.bestWave
        // Running out of lives takes priority over clearing the wave in the same tick, and lives
        // is clamped to 0.
        if (lives <= 0) {
            lives = 0
            phase = Phase.LOST
        } else if (pendingSpawns.isEmpty() && surviving.isEmpty()) {
            // Wave cleared.
            gold += 50 + state.wave * 15 + if (state.wave in BOSS_WAVES) 200 else 0
            // bestWave records the wave just cleared. The bonus above pays 50 + 15 per wave, plus
            // 200 on boss waves: 155 for wave 7 and 400 for wave 10.
            bestWave = maxOf(bestWave, state.wave)
            // Clearing the last wave ends the run as WON; otherwise the game waits in READY for
            // startWave.
            phase = if (state.wave >= state.totalWaves) Phase.WON else Phase.READY
        }

        // The banner is cleared as soon as the wave ends.
        return state.copy(
            phase = phase,
            gold = gold,
            lives = lives,
            enemies = surviving.toList(),
            towers = towers,
            projectiles = stillFlying,
            effects = fadedEffects,
            floatingTexts = fadedTexts,
            spawnQueue = pendingSpawns,
            waveClock = clock,
            bestWave = bestWave,
            bossAnnouncement = if (phase == Phase.RUNNING) announcement else 0f,
            time = state.time + dt,
        )
    }

    // ---------------------------------------------------------------- spawn

    private fun spawnEnemy(event: SpawnEvent, wave: Int): Enemy {
        val t = event.type
        // bossNumber is the 1-based position of the wave among BOSS_WAVES. For wave 20 it is 2, so
        // boss hp is 2.6 x 3000 = 7800 before difficulty.
        val bossNumber = BOSS_WAVES.indexOf(wave) + 1
        // Bosses scale with how many boss waves came before; others grow linearly per
        // wave. Speed is capped at 2.4x the base speed.
        val baseHp = if (t.isBoss) {
            (1f + (bossNumber - 1) * 1.6f) * 3000f
        } else {
            // Example: an Orc Warrior in wave 8 has 110 + 22 x 7 = 264 base hp.
            t.baseHp + t.hpPerWave * (wave - 1)
        }
        // Difficulty and the 1.25x elite bonus multiply hp. Shielded types also get a shield worth
        // 35% of that total.
        val totalHp = difficulty * baseHp * (if (event.elite) 1.25f else 1f)
        val rawSpeed = t.baseSpeed + t.speedPerWave * (wave - 1)
        // Example: a Goblin Raider never exceeds 110 x 2.4 = 264 speed, whatever the wave, elite
        // bonus or difficulty.
        val speed = (difficulty * rawSpeed * (if (event.elite) 1.12f else 1f)).coerceAtMost(t.baseSpeed * 2.4f)
        // The reward adds wave / 3 (integer division) and 10 for elites: a goblin in wave 7 pays 7
        // + 2 = 9.
        return Enemy(
            id = nextId++,
            type = t,
            hp = totalHp,
            maxHp = totalHp,
            shield = if (t.shielded) totalHp * 0.35f else 0f,
            speed = speed,
            distance = 0f,
            slowTimer = 0f,
            slowFactor = 1f,
            burnTimer = 0f,
            burnDps = 0f,
            stunTimer = 0f,
            age = 0f,
            reward = t.bounty + wave / 3 + if (event.elite) 10 else 0,
            elite = event.elite,
            flash = 0f,
        )
    }

    // ---------------------------------------------------------------- combat

    private fun applyDamage(enemy: Enemy, amount: Float, type: DamageType, armorPierce: Float): Pair<Enemy, Float> {
        // Mitigation depends on damage type. PHYSICAL subtracts the armor left after pierce, MAGIC
        // scales by magicResist, and FIRE takes 80% minus half the armor; every hit then deals at
        // least 1. Example: against an Orc (armor 8), 10 physical deals 2 and 20 fire deals 12.
        val mitigated = when (type) {
            DamageType.PHYSICAL -> (amount - maxOf(0f, enemy.type.armor - armorPierce))
            DamageType.MAGIC -> amount * (1f - enemy.type.magicResist)
            DamageType.FIRE -> amount * 0.8f - enemy.type.armor * 0.5f
        }.coerceAtLeast(1f)

        var remaining = mitigated
        var shield = enemy.shield
        // The shield soaks damage before hp, and anything beyond the shield spills onto hp.
        if (shield > 0f) {
            val absorbed = minOf(shield, remaining)
            shield -= absorbed
            remaining -= absorbed
        }
        val hp = (enemy.hp - remaining).coerceAtLeast(0f)
        // The returned amount is the full mitigated total, including any part the shield absorbed;
        // the hit also restarts the 0.14 s flash.
        return enemy.copy(hp = hp, shield = shield, flash = 0.14f) to mitigated
    }

    /**
     * Resistance pulls the factor toward 1: 0.45 becomes 0.725 on a Warg Cavalry (resist 0.5) and
     * 1 on the Elder Dragon (resist 1). The strongest factor and the longest remaining time are
     * kept.
     */
    private fun applySlow(enemy: Enemy, factor: Float, duration: Float): Enemy {
        val effective = 1f - (1f - factor) * (1f - enemy.type.slowResist)
        return enemy.copy(
            slowFactor = minOf(enemy.slowFactor, effective),
            slowTimer = maxOf(enemy.slowTimer, duration),
        )
    }

    /**
     * Burns do not stack: the higher dps and the longer remaining time win.
     */
    private fun applyBurn(enemy: Enemy, dps: Float, duration: Float): Enemy =
        enemy.copy(burnDps = maxOf(enemy.burnDps, dps), burnTimer = maxOf(enemy.burnTimer, duration))

    /**
     * Apply a projectile's hit to one enemy at [scale] of its damage. Returns the
     * reward earned (non-zero only on a lethal blow). Effects are recorded too.
     */
    private fun hitEnemy(
        alive: MutableList<Enemy>,
        enemyId: Long,
        ref: Projectile,
        scale: Float,
        effects: MutableList<Effect>,
        texts: MutableList<FloatingText>,
        isPrimary: Boolean,
    ): Int {
        val idx = alive.indexOfFirst { it.id == enemyId }
        // An id that is already gone, for example killed by an earlier hit, yields nothing.
        if (idx < 0) return 0
        val pre = alive[idx]
        val (postDmg, dealt) = applyDamage(pre, ref.damage * scale, ref.damageType, ref.armorPierce)
        var target = postDmg

        // Status effects and knockback apply only when the hit does not kill, and bosses ignore
        // knockback.
        if (target.hp > 0f) {
            if (ref.slowFactor < 1f && ref.slowDuration > 0f) target = applySlow(target, ref.slowFactor, ref.slowDuration)
            if (ref.burnDps > 0f && ref.burnDuration > 0f) target = applyBurn(target, ref.burnDps, ref.burnDuration)
            if (ref.knockback > 0f && !target.type.isBoss) {
                target = target.copy(distance = (target.distance - ref.knockback).coerceAtLeast(0f))
            }
        }
        // On a kill the enemy is removed from alive and its reward is returned to the caller. Only
        // primary hits add a damage number, so secondary splash, pierce and chain hits stay
        // silent.
        if (target.hp <= 0f) {
            alive.removeAt(idx)
            effects.add(deathEffect(pre))
            if (isPrimary) texts.add(damageText(pre, dealt.toInt(), colorFor(ref), ref.crit))
            return target.reward
        }
        alive[idx] = target
        if (isPrimary) texts.add(damageText(target, dealt.toInt(), colorFor(ref), ref.crit))
        return 0
    }

    private fun resolveHit(
        projectile: Projectile,
        alive: MutableList<Enemy>,
        effects: MutableList<Effect>,
        texts: MutableList<FloatingText>,
    ): Int {
        val primaryIdx = alive.indexOfFirst { it.id == projectile.targetId }
        // A missing primary yields no hit and no effect.
        if (primaryIdx < 0) return 0
        val primary = alive[primaryIdx]
        // Impact is the primary's current path position; splash, pierce and chain all measure from
        // it.
        val impact = path.positionAt(primary.distance)
        var bounty = 0

        // Only one hit mode applies, checked in order: chain, then splash, then pierce, then a
        // single hit.
        when {
            projectile.chain > 0 -> {
                // Lightning: arc through successive nearest enemies, each weaker.
                bounty += resolveChain(projectile, impact, alive, effects, texts)
            }
            projectile.splash > 0f -> {
                // AoE: every enemy within the splash radius takes the hit.
                val targets = alive
                    .filter { path.positionAt(it.distance).distanceTo(impact) <= projectile.splash }
                    .map { it.id }
                // Ids are collected first because hitEnemy removes kills. The damage number goes
                // to the first id in list order, which need not be the primary.
                targets.forEachIndexed { i, id ->
                    bounty += hitEnemy(alive, id, projectile, scale = 1f, effects, texts, isPrimary = i == 0)
                }
                effects.add(Effect(nextId++, impact, projectile.splash, ttl = 0.35f, maxTtl = 0.35f, color = projectile.color, kind = EffectKind.SPLASH))
                // The burn and frost rings are visual only; the real burn and slow arrive through
                // hitEnemy.
                if (projectile.burnDps > 0f) effects.add(Effect(nextId++, impact, projectile.splash * 0.7f, ttl = 0.7f, maxTtl = 0.7f, color = 0xFFFF7043L, kind = EffectKind.BURN))
                if (projectile.slowFactor < 1f) effects.add(Effect(nextId++, impact, projectile.splash, ttl = 0.5f, maxTtl = 0.5f, color = 0xFF80DEEAL, kind = EffectKind.FROST))
            }
            projectile.pierce > 0 -> {
                // Penetration: hits the primary plus up to N further enemies, each the
                // nearest one within 100 of the previous hit.
                val hitIds = mutableListOf(projectile.targetId)
                var chainFrom = impact
                // Each of up to pierce steps adds the nearest not-yet-hit enemy within 100 of the
                // last one; a step with no candidate adds nothing.
                repeat(projectile.pierce) {
                    val next = alive
                        .filter { it.id !in hitIds }
                        .map { it to path.positionAt(it.distance) }
                        .filter { (_, pos) -> pos.distanceTo(chainFrom) <= 100f }
                        .minByOrNull { (_, pos) -> pos.distanceTo(chainFrom) }
                        ?.first ?: return@repeat
                    hitIds.add(next.id)
                    chainFrom = path.positionAt(next.distance)
                }
                // The primary takes full damage and each pierced enemy takes 80%.
                hitIds.forEachIndexed { i, id ->
                    bounty += hitEnemy(alive, id, projectile, scale = if (i == 0) 1f else 0.8f, effects, texts, isPrimary = i == 0)
                }
                effects.add(Effect(nextId++, impact, 44f, ttl = 0.3f, maxTtl = 0.3f, color = projectile.color, kind = EffectKind.BURST))
            }
            else -> {
                bounty += hitEnemy(alive, projectile.targetId, projectile, scale = 1f, effects, texts, isPrimary = true)
                effects.add(Effect(nextId++, impact, 28f, ttl = 0.22f, maxTtl = 0.22f, color = projectile.color, kind = EffectKind.BURST))
            }
        }
        return bounty
    }

    /**
     * Each jump hits the current target and draws an arc from the previous point. Damage scales 1,
     * 0.7, 0.49 and so on for up to chain hits. The chain stops early when no unhit enemy lies
     * within 180 of the last hit.
     */
    private fun resolveChain(
        projectile: Projectile,
        origin: Vec2,
        alive: MutableList<Enemy>,
        effects: MutableList<Effect>,
        texts: MutableList<FloatingText>,
    ): Int {
        var bounty = 0
        var jumpFrom = origin
        var targetId: Long = projectile.targetId
        var scale = 1f
        val hit = mutableSetOf<Long>()

        repeat(projectile.chain) { i ->
            val idx = alive.indexOfFirst { it.id == targetId }
            if (idx < 0) return bounty
            val pos = path.positionAt(alive[idx].distance)
            effects.add(Effect(nextId++, jumpFrom, 0f, ttl = 0.28f, maxTtl = 0.28f, color = projectile.color, kind = EffectKind.CHAIN, endPosition = pos))
            // Only the first link adds a damage number.
            bounty += hitEnemy(alive, targetId, projectile, scale, effects, texts, isPrimary = i == 0)
            hit.add(targetId)
            jumpFrom = pos
            scale *= 0.7f

            // Arc to the nearest un-hit enemy within jump range.
            val next = alive
                .filter { it.id !in hit }
                .map { it to path.positionAt(it.distance) }
                .filter { (_, p) -> p.distanceTo(pos) <= 180f }
                .minByOrNull { (_, p) -> p.distanceTo(pos) }
                ?.first ?: return bounty
            targetId = next.id
        }
        return bounty
    }

    // ---------------------------------------------------------- targeting/firing

    private fun acquireTargets(alive: List<Enemy>, tower: Tower): List<Enemy> {
        // The range test uses each enemy's path position, and targetCount caps how many of the
        // farthest-along enemies are returned.
        val range = TowerMath.range(tower)
        val inRange = alive.filter { path.positionAt(it.distance).distanceTo(tower.position) <= range }
        if (inRange.isEmpty()) return emptyList()
        // Target the enemies that have walked farthest toward the exit.
        val ordered = inRange.sortedByDescending { it.distance }
        return ordered.take(TowerMath.targetCount(tower))
    }

    /**
     * Fires one projectile per target, each starting at the tower's position and aimed at the
     * target's current spot. Each shot rolls its own crit, so one volley can mix crit and normal
     * shots; a crit multiplies damage by 2.2.
     */
    private fun fire(tower: Tower, targets: List<Enemy>, projectiles: MutableList<Projectile>, dmgMult: Float) {
        val baseDamage = TowerMath.damage(tower) * dmgMult
        targets.forEach { target ->
            // Sharpshooter towers roll for a crit on every shot.
            val crit = tower.has(TowerBranch.SHARPSHOOTER) && random.nextFloat() < TowerMath.critChance(tower)
            val damage = if (crit) baseDamage * 2.2f else baseDamage
            val tgtPos = path.positionAt(target.distance)
            projectiles.add(
                Projectile(
                    id = nextId++,
                    position = tower.position,
                    direction = (tgtPos - tower.position).normalized(),
                    targetId = target.id,
                    speed = TowerMath.projectileSpeed(tower),
                    damage = damage,
                    splash = TowerMath.splash(tower),
                    slowFactor = TowerMath.slowFactor(tower),
                    slowDuration = TowerMath.slowDuration(tower),
                    burnDps = TowerMath.burnDps(tower),
                    burnDuration = TowerMath.burnDuration(tower),
                    knockback = TowerMath.knockback(tower),
                    armorPierce = TowerMath.armorPierce(tower),
                    chain = TowerMath.chain(tower),
                    pierce = TowerMath.pierce(tower),
                    damageType = TowerMath.damageType(tower),
                    kind = TowerMath.projectileKind(tower),
                    color = TowerMath.projectileColor(tower),
                    crit = crit,
                ),
            )
        }
    }

    /**
     * Warrior ground-slam: instantly hits every enemy in [radius]. The Guardian
     * branch [stun]s them (defensive area control); otherwise it is a plain
     * ground-breaker. Returns the bounty earned from enemies it killed.
     */
    private fun warriorSlam(
        tower: Tower,
        alive: MutableList<Enemy>,
        dmgMult: Float,
        radius: Float,
        stun: Boolean,
        effects: MutableList<Effect>,
        texts: MutableList<FloatingText>,
    ): Int {
        var bounty = 0
        // Ids are gathered before any damage, so removing kills cannot skip neighbours; each id is
        // then looked up again.
        val hitIds = alive
            .filter { path.positionAt(it.distance).distanceTo(tower.position) <= radius }
            .map { it.id }
        hitIds.forEach { id ->
            val idx = alive.indexOfFirst { it.id == id }
            if (idx < 0) return@forEach
            val enemy = alive[idx]
            // Slam damage is physical with no armor pierce, scaled by the damage aura.
            val (postDmg, dealt) = applyDamage(enemy, TowerMath.damage(tower) * dmgMult, DamageType.PHYSICAL, 0f)
            var target = postDmg
            if (target.hp <= 0f) {
                alive.removeAt(idx)
                bounty += enemy.reward
                effects.add(deathEffect(enemy))
            } else {
                // The Guardian stun lasts at least 0.9 s and skips stun-immune types; killed
                // enemies are not stunned.
                if (stun && !enemy.type.stunImmune) {
                    target = target.copy(stunTimer = maxOf(target.stunTimer, 0.9f))
                }
                alive[idx] = target
            }
            // Every slam hit, lethal or not, shows a damage number.
            texts.add(damageText(enemy, dealt.toInt(), DamageColors.PHYSICAL))
        }
        return bounty
    }

    /** Multiplicative damage bonus this tower receives from nearby Warlord towers. */
    private fun auraDamageMult(tower: Tower, warlords: List<Tower>): Float {
        // Each other Warlord within auraRange adds 25%, capped at 2x: two Warlords give 1.5, and
        // four or more give 2.
        if (warlords.isEmpty()) return 1f
        var mult = 1f
        for (w in warlords) {
            if (w.id != tower.id && w.position.distanceTo(tower.position) <= TowerMath.auraRange()) {
                mult += 0.25f
            }
        }
        return mult.coerceAtMost(2f)
    }

    /** Multiplicative attack-rate bonus this tower receives from nearby Warlord towers. */
    private fun auraRateMult(tower: Tower, warlords: List<Tower>): Float {
        // Each other Warlord in range adds 15%, capped at 1.6x, which is reached with four.
        if (warlords.isEmpty()) return 1f
        var mult = 1f
        for (w in warlords) {
            if (w.id != tower.id && w.position.distanceTo(tower.position) <= TowerMath.auraRange()) {
                mult += 0.15f
            }
        }
        return mult.coerceAtMost(1.6f)
    }

    // ----------------------------------------------------------------- visuals

    private fun deathEffect(enemy: Enemy) = Effect(
        id = nextId++,
        position = path.positionAt(enemy.distance),
        maxRadius = if (enemy.type.isBoss) 120f else enemy.type.radius * 2f,
        ttl = 0.5f,
        maxTtl = 0.5f,
        color = enemy.type.color,
        kind = if (enemy.type.isBoss) EffectKind.BOSS else EffectKind.DEATH,
    )

    /**
     * The text sits at the enemy's path position for 0.8 s, and crits get the CRIT prefix.
     */
    private fun damageText(enemy: Enemy, amount: Int, color: Long, crit: Boolean = false) = FloatingText(
        id = nextId++,
        position = path.positionAt(enemy.distance),
        text = if (crit) "CRIT $amount" else amount.toString(),
        color = color,
        ttl = 0.8f,
        maxTtl = 0.8f,
    )

    /**
     * A crit colour overrides the damage type, and any type other than PHYSICAL or MAGIC uses the
     * fire colour.
     */
    private fun colorFor(projectile: Projectile): Long = when {
        projectile.crit -> DamageColors.CRIT
        projectile.damageType == DamageType.PHYSICAL -> DamageColors.PHYSICAL
        projectile.damageType == DamageType.MAGIC -> DamageColors.MAGIC
        else -> DamageColors.FIRE
    }

    /**
     * Expired entries are dropped, then only the newest 180 are kept, since new effects are
     * appended at the end.
     */
    private fun fadeEffects(effects: List<Effect>, dt: Float) =
        effects.map { it.copy(ttl = it.ttl - dt) }.filter { it.ttl > 0f }.takeLast(180)

    /**
     * Texts follow the same rule, capped at the newest 40.
     */
    private fun fadeTexts(texts: List<FloatingText>, dt: Float) =
        texts.map { it.copy(ttl = it.ttl - dt) }.filter { it.ttl > 0f }.takeLast(40)

    // ----------------------------------------------------------------- waves

    /** Build a scripted spawn schedule for [wave]. */
    private fun generateWave(wave: Int): List<SpawnEvent> {
        val events = mutableListOf<SpawnEvent>()

        // A boss wave sends the dragon at 1.5 s, then 8 + wave / 2 escorts starting at 4 s. Wave
        // 10 sends 13 Dark Archers 0.57 s apart. From wave 20 every even index is an Orc Warrior;
        // from wave 30 every third is a Warg Cavalry and every fifth is elite.
        if (wave in BOSS_WAVES) {
            // Boss wave: a heavy boss guarded by minions.
            events.add(SpawnEvent(EnemyType.ELDER_DRAGON, time = 1.5f))
            val escort = 8 + wave / 2
            var t = 4f
            for (i in 0 until escort) {
                val type = when {
                    wave >= 30 && i % 3 == 0 -> EnemyType.WARG_CAVALRY
                    wave >= 20 && i % 2 == 0 -> EnemyType.ORC_WARRIOR
                    else -> EnemyType.DARK_ARCHER
                }
                events.add(SpawnEvent(type, t, elite = wave >= 30 && i % 5 == 0))
                // Escort spacing shrinks with the wave but never drops below 0.25 s.
                t += (0.6f - wave * 0.003f).coerceAtLeast(0.25f)
            }
            return events.sortedBy { it.time }
        }

        // Regular escalating wave: raiders, joined by archers, orcs and cavalry in later waves.
        var t = 0.4f
        // Example: wave 8 sends 14 raiders 0.94 s apart from 0.4 s, 3 archers from 3 s and 1 orc
        // at 5 s.
        val raiders = 4 + wave + wave / 4
        for (i in 0 until raiders) {
            events.add(SpawnEvent(EnemyType.GOBLIN_RAIDER, t, elite = isElite(wave, i)))
            t += (1.1f - wave * 0.02f).coerceAtLeast(0.3f)
        }
        // Each later group starts at its own offset and overlaps the raiders; the final sort puts
        // all groups into one time order.
        if (wave >= 4) {
            var a = 3f
            val count = 1 + wave / 3
            for (i in 0 until count) {
                events.add(SpawnEvent(EnemyType.DARK_ARCHER, a, elite = isElite(wave, i)))
                a += (0.9f - wave * 0.015f).coerceAtLeast(0.35f)
            }
        }
        if (wave >= 8) {
            var o = 5f
            val count = 1 + (wave - 6) / 3
            for (i in 0 until count) {
                events.add(SpawnEvent(EnemyType.ORC_WARRIOR, o, elite = isElite(wave, i)))
                o += (1.5f - wave * 0.015f).coerceAtLeast(0.7f)
            }
        }
        if (wave >= 12) {
            var c = 7f
            // Cavalry joins from wave 12 with one rider at 7 s, plus one more for every four waves
            // past wave 10.
            val count = 1 + (wave - 10) / 4
            for (i in 0 until count) {
                events.add(SpawnEvent(EnemyType.WARG_CAVALRY, c, elite = isElite(wave, i)))
                c += (1.2f - wave * 0.01f).coerceAtLeast(0.5f)
            }
        }
        return events.sortedBy { it.time }
    }

    /**
     * Elites appear only in ELITE_WAVES, at indexes 0, 3, 6 and so on within each group.
     */
    private fun isElite(wave: Int, index: Int) = wave in ELITE_WAVES && index % 3 == 0

    /**
     * BRANCH_LEVEL is the first level chooseBranch accepts, MAX_LEVEL is the level activateAbility
     * requires, and MAX_TOWERS caps both build and placement.
     */
    companion object {
        const val TOTAL_WAVES = 40
        val BOSS_WAVES = setOf(10, 20, 30, 40)
        val ELITE_WAVES = setOf(5, 15, 25, 35)
        const val START_GOLD = 150
        const val START_LIVES = 20
        const val BRANCH_LEVEL = 5
        const val MAX_LEVEL = 10
        const val MAX_STAT = 5
        const val MAX_TOWERS = 15
    }
}
