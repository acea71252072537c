/*
 * Holds distance, price, an integer rate_per_km and a required skip_payment flag.
 */
package com.allalia.delivery.data.models

data class QuoteResponse(
    val distance: Double,
    val price: Double,
    val rate_per_km: Int,
    val skip_payment: Boolean
)
