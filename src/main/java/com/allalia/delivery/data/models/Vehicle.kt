/*
 * Holds one vehicle's identity, type and its display label, registration number and availability
 * flag.
 */
package com.allalia.delivery.data.models

data class Vehicle(
    val id: Int,
    val name: String,
    val vehicle_type: String,
    val vehicle_type_display: String,
    val registration_number: String,
    val is_available: Boolean
)
