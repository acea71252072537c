/*
 * Describes a user; only phone_number and address are nullable, and no field has a default.
 */
package com.allalia.delivery.data.models

data class User(
    val id: Int,
    val username: String,
    val email: String,
    val phone_number: String?,
    val address: String?,
    val user_type: String,
    val user_type_display: String,
    val is_available: Boolean
)
