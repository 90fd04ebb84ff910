/*
 * Turns a waypoint list into a walkable polyline. Positions are found by distance travelled along
 * it, and placement checks use the shortest distance from a point to any segment. Segment and
 * cumulative lengths are computed once at construction, so both queries read precomputed arrays.
 */
package com.brilevio.towerdefense.engine

import kotlin.math.min

/**
 * Polyline path through these waypoints. Positions along it are looked up by **distance**
 * (cumulative segment length).
 */
class GamePath(val points: List<Vec2>) {
    private val segmentLengths: FloatArray
    private val cumulative: FloatArray
    val length: Float

    init {
        // At least two points are needed so the path has a segment. cumulative[0] stays 0, and
        // cumulative[i + 1] is the sum of the first i + 1 segment lengths.
        require(points.size >= 2) { "A path needs at least two points" }
        segmentLengths = FloatArray(points.size - 1)
        cumulative = FloatArray(points.size)
        for (i in 0 until points.size - 1) {
            val len = points[i + 1].distanceTo(points[i])
            segmentLengths[i] = len
            cumulative[i + 1] = cumulative[i] + len
        }
        length = cumulative.last()
    }

    fun positionAt(distance: Float): Vec2 {
        // Distance is clamped, so 0 or less gives the first point and length or more gives the
        // last. The scan finds the first segment whose end reaches d and moves along it. Example:
        // points (0,0), (100,0), (100,100) at distance 150 give (100,50).
        val d = distance.coerceIn(0f, length)
        for (i in segmentLengths.indices) {
            if (d <= cumulative[i + 1]) {
                val local = d - cumulative[i]
                val direction = (points[i + 1] - points[i]).normalized()
                return points[i] + direction * local
            }
        }
        return points.last()
    }

    /** Shortest distance from [point] to the path polyline (used to reject blocking placements). */
    fun distanceTo(point: Vec2): Float {
        var best = Float.MAX_VALUE
        for (i in 0 until points.size - 1) {
            val a = points[i]
            val b = points[i + 1]
            val ab = b - a
            val lenSq = ab.x * ab.x + ab.y * ab.y
            // t projects the point onto the segment and is clamped to its ends; a zero-length
            // segment uses its start point.
            val t = if (lenSq <= 0f) 0f else (((point.x - a.x) * ab.x + (point.y - a.y) * ab.y) / lenSq).coerceIn(0f, 1f)
            val closest = a + ab * t
            best = min(best, closest.distanceTo(point))
        }
        return best
    }
}
