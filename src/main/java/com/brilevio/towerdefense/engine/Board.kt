package com.brilevio.towerdefense.engine

/**
 * Logical board bounds (portrait). The engine plays in this space.
 */
object Board {
    /**
     * A 5:8 portrait space. Height must stay greater than width.
     */
    const val WIDTH = 1000f
    const val HEIGHT = 1600f
}
