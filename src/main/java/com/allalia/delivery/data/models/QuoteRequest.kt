/*
 * Carries start and end coordinates plus a weight, all as non-null doubles.
 */
package com.allalia.delivery.data.models

data class QuoteRequest(
    val from_latitude: Double,
    val from_longitude: Double,
    val to_latitude: Double,
    val to_longitude: Double,
    val weight: Double
)
