/*
 * Describes a line drawn through ordered coordinate pairs, with a hex color and an opacity.
 */
package com.allalia.delivery.ola

data class MapPolyline(val points: List<Pair<Double, Double>>, val color: String = "#00695C", val opacity: Float = 0.8f)
