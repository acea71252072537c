/*
 * Describes an existing order with its parties, route, weight, distance, price, payment and status
 * fields, plus a list of past status changes held as StatusHistoryEntry records.
 */
package com.allalia.delivery.data.models

/**
 * Customer, driver and vehicle names and delivery_status_detail are nullable; skip_payment is the
 * only field with a default, so it can be left out when constructing.
 */
data class Order(
    val id: Int,
    val customer_name: String?,
    val driver_name: String?,
    val vehicle_name: String?,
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
    val weight: Double,
    val distance: Double,
    val price: Double,
    val status: String,
    val status_display: String,
    val payment_status: String,
    val payment_status_display: String,
    val created_at: String,
    val updated_at: String,
    val delivery_status_label: String,
    val delivery_status_detail: String?,
    val package_details: String,
    val delivery_time: String,
    val status_history: List<StatusHistoryEntry>,

    val skip_payment: Boolean? = null
)

/** One status change of an order, newest last; status is the display text. */
data class StatusHistoryEntry(
    val status: String,
    val timestamp: String,
    val notes: String,
)
