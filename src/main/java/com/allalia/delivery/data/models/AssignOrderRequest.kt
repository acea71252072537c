/*
 * Body for admin assignment, pairing one driver id with one vehicle id.
 */
package com.allalia.delivery.data.models

data class AssignOrderRequest(
    val driver_id: Int,
    val vehicle_id: Int,
)
