/*
 * Draws and runs the game screen: a frame-clock loop feeds elapsed seconds into the view model,
 * and every panel re-reads the view model's state on recomposition. The board canvas maps board
 * coordinates to pixels through fieldTransform, and its tap handler maps them back the same way. A
 * tap is routed to moving a tower, placing a tower or selecting one. GameRoute owns two pieces of
 * UI state: `moving`, which TowerPanel's Move button sets and the next board tap consumes, and
 * `showMaps`, which RunBar toggles and MapChooser clears. The bars above and below the board issue
 * view-model commands that are enabled only in the phases and gold states they check.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.brilevio.towerdefense.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brilevio.towerdefense.engine.Abilities
import com.brilevio.towerdefense.engine.Board
import com.brilevio.towerdefense.engine.DamageColors
import com.brilevio.towerdefense.engine.EffectKind
import com.brilevio.towerdefense.engine.GameEngine
import com.brilevio.towerdefense.engine.Phase
import com.brilevio.towerdefense.engine.ProjectileKind
import com.brilevio.towerdefense.engine.StatKind
import com.brilevio.towerdefense.engine.Tower
import com.brilevio.towerdefense.engine.TowerType
import com.brilevio.towerdefense.engine.Vec2
import com.brilevio.towerdefense.engine.isValidPlacement

import kotlin.math.ceil
import kotlin.math.min

/**
 * Board radius of a drawn tower; a tap this close to a tower selects it.
 */
private const val TOWER_RADIUS = 30f

/**
 * Fits the board into a canvas of this size, centred, keeping its 5:8 shape.
 */
internal fun fieldTransform(width: Float, height: Float): FieldTransform {
    // Takes the smaller of the two axis scales so the whole board fits. If the width ratio is the
    // smaller one, the board spans the full width and the spare height becomes the vertical
    // margin.
    val scale = min(width / Board.WIDTH, height / Board.HEIGHT)
    // The origin is half the leftover space on each axis, which centres the board. The axis that
    // set the scale gets a zero offset.
    return FieldTransform((width - Board.WIDTH * scale) / 2f, (height - Board.HEIGHT * scale) / 2f, scale)
}

/**
 * The inverse of [FieldTransform]: a screen position back in board coordinates.
 */
private fun FieldTransform.toBoard(screen: Offset): Vec2 =
    Vec2((screen.x - originX) / scale, (screen.y - originY) / scale)

/**
 * Hosts the game loop and lays out the HUD, run bar, board with its overlays, selected-tower panel
 * and build bar as one column.
 */
@Composable
fun GameRoute(viewModel: GameViewModel = viewModel()) {
    // The game loop: every frame advances the game by the seconds since the last frame.
    LaunchedEffect(viewModel) {
        // The first frame only records a timestamp, so the first advanceFrame gets a real frame
        // gap rather than the time since the clock's zero.
        var last = withFrameNanos { it }
        // Runs until the effect is cancelled, which happens when the screen leaves composition or
        // a different view model is passed in. Each pass converts the nanosecond gap to seconds; a
        // 16,666,667 ns gap becomes about 0.0167 s.
        while (true) {
            withFrameNanos { now ->
                viewModel.advanceFrame((now - last) / 1_000_000_000f)
                // Updated inside the frame callback so the next delta measures from this frame's
                // timestamp.
                last = now
            }
        }
    }

    // Read once for this composition. The child composables read viewModel.state themselves.
    val state = viewModel.state
    // The tower whose Move waits for the next tap on the board.
    val moving = remember { mutableStateOf<Long?>(null) }
    // Toggled by the Map button and cleared by MapChooser after a choice.
    var showMaps by remember { mutableStateOf(false) }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(8.dp)) {
            Hud(viewModel)
            RunBar(viewModel, onMaps = { showMaps = !showMaps })
            // Takes all height left between the top bars and the bottom panels. The children are
            // stacked, so later overlays draw over the board.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Playfield(viewModel, moving)
                // Shown only while the countdown is positive. The engine tests show it starting at
                // 3.5 on a boss wave and dropping by each tick's seconds.
                if (state.bossAnnouncement > 0f) {
                    Surface(Modifier.align(Alignment.TopCenter).padding(8.dp), color = MaterialTheme.colorScheme.error) {
                        Text("Boss wave! A dragon approaches.", Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onPrimary)
                    }
                }
                // Both end phases get the same card with a Restart button. Because RunBar also has
                // a Restart, this card's button is the second node with that text.
                if (state.phase == Phase.WON || state.phase == Phase.LOST) {
                    Surface(Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.surfaceVariant) {
                        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                if (state.phase == Phase.WON) "Victory! All waves cleared." else "Defeat. The base has fallen.",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Button(onClick = viewModel::restart) { Text("Restart") }
                        }
                    }
                }
                // Composed last in the Box so the full-size chooser covers the board and its
                // banners.
                if (showMaps) MapChooser(viewModel, onClose = { showMaps = false })
            }
            // The panel appears only when the selected id matches a tower that still exists. A
            // null selection or a sold tower shows nothing.
            state.towers.find { it.id == state.selectedTowerId }?.let { tower ->
                TowerPanel(viewModel, tower, moving = moving.value == tower.id, onMove = { moving.value = tower.id })
            }
            // Stays at the bottom regardless of selection, so build mode can be changed while a
            // tower is selected.
            BuildBar(viewModel)
        }
    }
}

/**
 * Shows the run's counters and the wave and speed controls.
 */
@Composable
private fun Hud(viewModel: GameViewModel) {
    val state = viewModel.state
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Gold ${state.gold}", color = MaterialTheme.colorScheme.tertiary)
        Text("Lives ${state.lives}", color = MaterialTheme.colorScheme.error)
        Text("Wave ${state.wave} / ${state.totalWaves}")
        Text("Best ${state.bestWave}")
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Waves can only be started from READY; during RUNNING and the end phases the button is
        // disabled.
        Button(onClick = viewModel::startWave, enabled = state.phase == Phase.READY) { Text("Start wave") }
        // One chip per speed from 1x to 5x. The chip whose number equals viewModel.speed is shown
        // as selected.
        for (n in 1..5) {
            FilterChip(selected = viewModel.speed == n, onClick = { viewModel.changeSpeed(n) }, label = { Text("${n}x") })
        }
    }
}

/**
 * Holds the map toggle, restart and the manual save slot.
 */
@Composable
private fun RunBar(viewModel: GameViewModel, onMaps: () -> Unit) {
    FlowRow {
        // The label is the current map's name; clicking only flips the chooser overlay through
        // onMaps.
        TextButton(onClick = onMaps) { Text("Map: ${viewModel.currentMap.name}") }
        TextButton(onClick = viewModel::restart) { Text("Restart") }
        // Manual saves are taken between waves only.
        TextButton(onClick = viewModel::saveManual, enabled = viewModel.state.phase == Phase.READY) { Text("Save") }
        // Load and Delete are usable only while a manual save exists.
        TextButton(onClick = viewModel::loadManual, enabled = viewModel.manualSaved) { Text("Load") }
        TextButton(onClick = viewModel::deleteManual, enabled = viewModel.manualSaved) { Text("Delete") }
    }
}

/**
 * Draws the board each frame from the view-model state and turns taps and hover into commands and
 * a placement preview.
 */
@Composable
private fun Playfield(viewModel: GameViewModel, moving: MutableState<Long?>) {
    val state = viewModel.state
    val path = viewModel.path
    val map = viewModel.currentMap
    val colors = MaterialTheme.colorScheme
    val textMeasurer = rememberTextMeasurer()
    // The last pointer position in screen pixels. It is used only for the build preview and is
    // converted with the same transform as taps.
    val hover = remember { mutableStateOf<Offset?>(null) }

    // Both pointer handlers are keyed on viewModel, so they persist across recompositions and
    // restart only for a new view model.
    Canvas(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .testTag("board")
            .pointerInput(viewModel) { awaitPointerEventScope { trackHover(hover) } }
            .pointerInput(viewModel) {
                // The order of cases matters: a pending Move takes precedence over build mode, and
                // build mode takes precedence over selection. The tap is converted with the
                // canvas's current size, so hit-testing matches what is drawn.
                detectTapGestures { offset ->
                    val point = fieldTransform(size.width.toFloat(), size.height.toFloat()).toBoard(offset)
                    // Read inside the callback because the handler outlives recompositions, and a
                    // state captured outside it would go stale.
                    val current = viewModel.state
                    val movingId = moving.value
                    val building = current.building
                    when {
                        // The pending move is cleared after one attempt, whether or not the view
                        // model accepted the spot.
                        movingId != null -> {
                            viewModel.moveTower(movingId, point)
                            moving.value = null
                        }

                        // Build mode stays on after a placement. The tests leave it with Cancel
                        // before selecting.
                        building != null -> viewModel.placeTower(point, building)

                        else -> viewModel.selectTower(
                            current.towers.firstOrNull { it.position.distanceTo(point) <= TOWER_RADIUS }?.id,
                        )
                    }
                }
            },
    ) {
        // Uses the same transform as the tap handler, so drawn positions and tap positions agree.
        val t = fieldTransform(size.width, size.height)
        // Only the board rectangle is filled; any letterbox margins keep the Surface background.
        drawRect(colors.surface, t.offset(Vec2(0f, 0f)), Size(t.len(Board.WIDTH), t.len(Board.HEIGHT)))

        // The road is a polyline through the path points: it moves to the first point and draws a
        // line to each later one.
        val road = Path()
        path.points.forEachIndexed { i, point ->
            val at = t.offset(point)
            if (i == 0) road.moveTo(at.x, at.y) else road.lineTo(at.x, at.y)
        }
        // The width is 80 board units scaled to pixels; round joins smooth the corners.
        drawPath(road, colors.surfaceVariant, style = Stroke(width = t.len(80f), join = StrokeJoin.Round))
        // Slots are faint circles the same size as a tower.
        map.slots.forEach { drawCircle(colors.onSurfaceVariant.copy(alpha = 0.2f), t.len(TOWER_RADIUS), t.offset(it)) }

        // Towers draw in list order, so a later tower covers an earlier one where they overlap.
        state.towers.forEach { tower ->
            val center = t.offset(tower.position)
            if (tower.id == state.selectedTowerId) {
                // Only the selected tower shows its range, as a translucent disc with an outline 2
                // pixels wide.
                drawCircle(colors.primary.copy(alpha = 0.12f), t.len(tower.range), center)
                drawCircle(colors.primary, t.len(tower.range), center, style = Stroke(2f))
            }
            drawCircle(Color(tower.type.color), t.len(TOWER_RADIUS), center)
            // A white half-transparent disc over the body while the tower's flash timer is
            // positive.
            if (tower.flash > 0f) drawCircle(Color.White.copy(alpha = 0.5f), t.len(TOWER_RADIUS), center)
            drawLabel(textMeasurer, "${tower.level}", center, colors.onPrimary)
        }

        // Each enemy is placed on the road by the distance it has travelled, via path.positionAt.
        state.enemies.forEach { enemy ->
            val center = t.offset(path.positionAt(enemy.distance))
            val radius = t.len(enemy.type.radius)
            var body = Color(enemy.type.color)
            // Only one status tint applies, chosen in the order stun, burn, slow. A stunned,
            // burning enemy shows only the stun colour.
            when {
                enemy.stunTimer > 0f -> body = lerp(body, colors.tertiary, 0.5f)
                enemy.burnTimer > 0f -> body = lerp(body, Color(DamageColors.FIRE), 0.5f)
                enemy.slowTimer > 0f -> body = lerp(body, colors.secondary, 0.5f)
            }
            // The hit flash blends on top of any status tint.
            if (enemy.flash > 0f) body = lerp(body, Color.White, 0.6f)
            drawCircle(body, radius, center)
            // The shield ring sits 5 board units outside the body and the elite ring 10 units
            // outside, so both can show at once.
            if (enemy.shielded) drawCircle(colors.primary, radius + t.len(5f), center, style = Stroke(t.len(4f)))
            if (enemy.elite) drawCircle(colors.tertiary, radius + t.len(10f), center, style = Stroke(t.len(3f)))
            // The health bar starts 14 units above the top of the body and is as wide as the
            // body's diameter.
            val bar = Offset(center.x - radius, center.y - radius - t.len(14f))
            drawRect(colors.error, bar, Size(radius * 2f, t.len(6f)))
            // The fill is scaled by hpFraction over the red background. With a 20-pixel radius and
            // hpFraction 0.25, the fill is 10 of the 40 pixels.
            drawRect(Color(DamageColors.PHYSICAL), bar, Size(radius * 2f * enemy.hpFraction, t.len(6f)))
        }

        // A projectile's colour and shape come from its kind.
        state.projectiles.forEach { projectile ->
            val color = Color(projectile.color)
            val at = t.offset(projectile.position)
            // Streaks for arrows, lances and lightning; balls for orbs and fireballs.
            val (length, width) = when (projectile.kind) {
                ProjectileKind.ARROW -> 20f to 3f
                ProjectileKind.LANCE -> 34f to 7f
                ProjectileKind.LIGHTNING -> 40f to 2f
                ProjectileKind.ORB -> 0f to 9f
                ProjectileKind.FIREBALL -> 0f to 14f
            }
            // A streak runs from `length` board units behind the position, along the projectile's
            // direction, up to the position itself.
            if (length > 0f) {
                drawLine(color, t.offset(projectile.position - projectile.direction * length), at, t.len(width))
            } else {
                // Kinds with zero length draw as discs, using the width value as the radius.
                drawCircle(color, t.len(width), at)
            }
        }

        // Every effect fades as its progress goes from 0 to 1.
        state.effects.forEach { effect ->
            val color = Color(effect.color).copy(alpha = 1f - effect.progress)
            val at = t.offset(effect.position)
            when (effect.kind) {
                // A chain draws a line only when an end position is set.
                EffectKind.CHAIN -> effect.endPosition?.let { drawLine(color, at, t.offset(it), t.len(4f)) }
                // Area kinds replace the alpha with 0.4 × (1 − progress). At progress 0.5 that
                // gives 0.2.
                EffectKind.SPLASH, EffectKind.BURN, EffectKind.FROST ->
                    drawCircle(color.copy(alpha = 0.4f * (1f - effect.progress)), t.len(effect.radius), at)

                else -> drawCircle(color, t.len(effect.radius), at, style = Stroke(t.len(4f)))
            }
        }

        // Floating text rises up to 40 board units over its progress and fades out as it goes.
        state.floatingTexts.forEach { text ->
            val at = t.offset(text.position) - Offset(0f, t.len(40f * text.progress))
            drawLabel(textMeasurer, text.text, at, Color(text.color).copy(alpha = 1f - text.progress))
        }

        // While building, the pointer shows the tower's range and whether the spot is free.
        val building = state.building
        // The preview needs both build mode and a known pointer position; otherwise nothing is
        // drawn.
        val pointer = hover.value
        if (building != null && pointer != null) {
            val at = t.toBoard(pointer)
            // The preview tint uses the same isValidPlacement check as the engine, with the
            // current tower count for its cap. Whether the placement succeeds is still decided by
            // the view model on tap.
            val tint = if (isValidPlacement(at, state.towers, path, state.towers.size)) colors.secondary else colors.error
            // A wide disc shows the range, a tinted tower circle shows the footprint, and an
            // outline shows green-or-red validity.
            drawCircle(tint.copy(alpha = 0.15f), t.len(building.range), t.offset(at))
            drawCircle(Color(building.color).copy(alpha = 0.6f), t.len(TOWER_RADIUS), t.offset(at))
            drawCircle(tint, t.len(TOWER_RADIUS), t.offset(at), style = Stroke(3f))
        }
    }
}

/**
 * Centres the text on `center` by moving it up and left by half its measured size.
 */
private fun DrawScope.drawLabel(measurer: TextMeasurer, text: String, center: Offset, color: Color) {
    val layout = measurer.measure(text, TextStyle(color = color, fontSize = 12.sp))
    drawText(layout, topLeft = center - Offset(layout.size.width / 2f, layout.size.height / 2f))
}

/**
 * One chip per tower type, plus Cancel while in build mode.
 */
@Composable
private fun BuildBar(viewModel: GameViewModel) {
    val state = viewModel.state
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TowerType.entries.forEach { type ->
            val locked = state.wave < type.unlockWave
            FilterChip(
                selected = state.building == type,
                onClick = { viewModel.setBuilding(if (state.building == type) null else type) },
                enabled = !locked,
                label = {
                    Text(
                        if (locked) "${type.title} · wave ${type.unlockWave}" else "${type.title} · ${type.cost}",
                        color = if (!locked && state.gold < type.cost) MaterialTheme.colorScheme.error else Color.Unspecified,
                    )
                },
            )
        }
        // Cancel appears only in build mode and sets it to null.
        if (state.building != null) TextButton(onClick = { viewModel.setBuilding(null) }) { Text("Cancel") }
    }
}

/**
 * Shows the selected tower's stats and its upgrade, branch, stat, sell, move and ability controls.
 */
@Composable
private fun TowerPanel(viewModel: GameViewModel, tower: Tower, moving: Boolean, onMove: () -> Unit) {
    val state = viewModel.state
    val type = tower.type
    Column(Modifier.fillMaxWidth()) {
        Text("${type.title} · ${type.role}", style = MaterialTheme.typography.titleMedium)
        Text(
            "Level ${tower.level} · damage ${"%.1f".format(tower.damage)} · range ${tower.range.toInt()}" +
                " · every ${"%.2f".format(tower.fireInterval)} s",
        )
        Text("Branches: " + tower.branches.joinToString { it.title }.ifEmpty { "none" })
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Button(
                onClick = { viewModel.upgrade(tower.id) },
                enabled = !tower.needsBranch && !tower.maxedOut && state.gold >= tower.upgradeCost,
            ) { Text(if (tower.maxedOut) "Max level" else "Upgrade ${tower.upgradeCost}") }
            OutlinedButton(onClick = { viewModel.sell(tower.id) }) { Text("Sell ${tower.sellValue}") }
            // Move only arms `moving`. The label reads "Tap a spot" until the next board tap uses
            // it.
            OutlinedButton(onClick = onMove) { Text(if (moving) "Tap a spot" else "Move") }
        }
        // Branch choices replace the upgrade path only while needsBranch holds; each choice is
        // tinted with its branch colour.
        if (tower.needsBranch) {
            type.branches().forEach { branch ->
                Button(
                    onClick = { viewModel.chooseBranch(tower.id, branch) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(branch.color),
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) { Text("${branch.title}: ${branch.description}") }
            }
        }
        FlowRow {
            // Each stat row takes half the width, so two rows sit side by side in the FlowRow.
            StatKind.entries.forEach { kind ->
                Row(Modifier.fillMaxWidth(0.5f), verticalAlignment = Alignment.CenterVertically) {
                    Text("${kind.title} ${tower.statLevel(kind)}/5", Modifier.weight(1f))
                    TextButton(
                        onClick = { viewModel.upgradeStat(tower.id, kind) },
                        enabled = !tower.statMaxed(kind) && state.gold >= tower.statCost(kind),
                    ) { Text("+${tower.statCost(kind)}") }
                    TextButton(onClick = { viewModel.downgradeStat(tower.id, kind) }, enabled = tower.statLevel(kind) > 0) {
                        Text("−")
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(Abilities.name(type))
                Text(Abilities.description(type), style = MaterialTheme.typography.bodySmall)
            }
            // The ability is enabled only when the tower reports it ready and a wave is running.
            Button(
                onClick = { viewModel.activateAbility(tower.id) },
                enabled = tower.abilityReady && state.phase == Phase.RUNNING,
            ) {
                Text(
                    when {
                        // Below max level the button shows the level required instead of a
                        // cooldown.
                        tower.level < GameEngine.MAX_LEVEL -> "Level ${GameEngine.MAX_LEVEL}"
                        // The cooldown is rounded up to whole seconds, so 17.2 s left shows as "18
                        // s".
                        tower.abilityCooldown > 0f -> "${ceil(tower.abilityCooldown).toInt()} s"
                        else -> "Use"
                    },
                )
            }
        }
    }
}

/**
 * Lists every map. Choosing one tells the view model and closes the overlay.
 */
@Composable
private fun MapChooser(viewModel: GameViewModel, onClose: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            viewModel.maps.forEach { map ->
                val current = map.id == viewModel.currentMapId
                Surface(
                    onClick = {
                        viewModel.selectMap(map)
                        onClose()
                    },
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border = if (current) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
                ) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        Text(if (current) "${map.name} (current)" else map.name, style = MaterialTheme.typography.titleMedium)
                        Text(map.description)
                        // The best wave shown is per map, taken from viewModel.bestFor.
                        Text("Difficulty ${map.difficulty} · best wave ${viewModel.bestFor(map.id)}")
                    }
                }
            }
        }
    }
}
