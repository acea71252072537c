/*
 * Carries a driver's coordinates, status and detail text, each nullable and defaulting to null.
 */
package com.allalia.delivery.data.models

data class DriverLocationResponse(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val status: String? = null,
    val status_display: String? = null,
    val detail: String? = null
)
