/*
 * Carries a route's distance in kilometres and the coordinate pairs along its path.
 */
package com.allalia.delivery.ola

data class OlaDirectionsResult(val distanceKm: Double, val points: List<Pair<Double, Double>>)
