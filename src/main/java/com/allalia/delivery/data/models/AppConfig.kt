/*
 * App settings parsed by Gson from config/, with field names matching the JSON keys.
 */
package com.allalia.delivery.data.models

data class AppConfig(
    val skip_payment: Boolean,
    val razorpay_key_id: String,
    val ola_maps_api_key: String,
    val support_phone: String,
    val support_email: String,
    val service_area: String,
)
