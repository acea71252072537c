/*
 * Holds the input for creating an order: both contacts, both endpoints and the package weight.
 */
package com.allalia.delivery.data.models

/**
 * Every field is required, and each address comes with its own latitude and longitude.
 */
data class CreateOrderRequest(
    val sender_name: String,
    val sender_phone: String,
    val receiver_name: String,
    val receiver_phone: String,
    val from_address: String,
    val from_latitude: Double,
    val from_longitude: Double,
    val to_address: String,
    val to_latitude: Double,
    val to_longitude: Double,
    val weight: Double
)
