/*
 * Adds placement helpers to WatermarkSettings.Position. isRandom depends only on the enum name
 * containing "Random". randomX and randomY return fractions of the view's width and height, and
 * every read draws a new value. textGravity maps fixed corner and center positions to Android
 * Gravity flags.
 */
package com.peldavo.nplayer.sdk

import android.view.Gravity
import kotlin.random.Random

// Random positions split the view into a grid of 3 columns and 2 rows, numbered row by row.
internal val WatermarkSettings.Position.isRandom: Boolean
    get() = name.contains("Random")

/**
 * Random.nextDouble(from, until) excludes the upper bound. For example, RandomInRegion5 gives an x
 * in [1/3, 2/3) and, through randomY, a y in [0.5, 1). A random position not listed here spreads
 * across the full width.
 */
internal val WatermarkSettings.Position.randomX: Double
    get() = when (this) {
        WatermarkSettings.Position.RandomInRegion1,
        WatermarkSettings.Position.RandomInRegion4 -> Random.nextDouble(0.0, 1.0 / 3)
        WatermarkSettings.Position.RandomInRegion2,
        WatermarkSettings.Position.RandomInRegion5 -> Random.nextDouble(1.0 / 3, 2.0 / 3)
        WatermarkSettings.Position.RandomInRegion3,
        WatermarkSettings.Position.RandomInRegion6 -> Random.nextDouble(2.0 / 3, 1.0)
        else -> Random.nextDouble(0.0, 1.0)
    }

internal val WatermarkSettings.Position.randomY: Double
    get() = when (this) {
        WatermarkSettings.Position.RandomInRegion1,
        WatermarkSettings.Position.RandomInRegion2,
        WatermarkSettings.Position.RandomInRegion3 -> Random.nextDouble(0.0, 0.5)
        WatermarkSettings.Position.RandomInRegion4,
        WatermarkSettings.Position.RandomInRegion5,
        WatermarkSettings.Position.RandomInRegion6 -> Random.nextDouble(0.5, 1.0)
        else -> Random.nextDouble(0.0, 1.0)
    }

/**
 * Any position not listed here, including every random one, yields 0, meaning no gravity bits are
 * set.
 */
internal val WatermarkSettings.Position.textGravity: Int
    get() = when (this) {
        WatermarkSettings.Position.TopLeft -> Gravity.TOP or Gravity.LEFT
        WatermarkSettings.Position.TopRight -> Gravity.TOP or Gravity.RIGHT
        WatermarkSettings.Position.BottomLeft -> Gravity.BOTTOM or Gravity.LEFT
        WatermarkSettings.Position.BottomRight -> Gravity.BOTTOM or Gravity.RIGHT
        WatermarkSettings.Position.Center -> Gravity.CENTER
        else -> 0
    }
