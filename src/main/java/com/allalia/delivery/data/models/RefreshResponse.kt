/*
 * Holds a single non-null string, access, with no default.
 */
package com.allalia.delivery.data.models

data class RefreshResponse(
    val access: String
)
