/*
 * Describes one map pin by latitude, longitude, an optional title and a hex color string.
 */
package com.allalia.delivery.ola

data class MapMarker(val lat: Double, val lng: Double, val title: String = "", val color: String = "#00695C")
