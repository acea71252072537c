/*
 * Gson-parsed login or register reply, which saveSession stores in full.
 */
package com.allalia.delivery.data.models

data class AuthResponse(
    val access: String,
    val refresh: String,
    val user: User,
)
