/*
 * Holds route strings for screens and tabs, plus orderId templates whose matching builders fill in
 * a numeric id.
 */
package com.allalia.delivery.navigation

object Routes {
    const val LOGIN = "login"
    const val SIGNUP = "signup"
    const val MAIN = "main"

    const val HOME_TAB = "home_tab"
    const val BOOK_TAB = "book_tab"
    const val ORDERS_TAB = "orders_tab"
    const val PROFILE_TAB = "profile_tab"
    const val ADMIN_TAB = "admin_tab"

    /**
     * Each builder below must keep its template's prefix; orderDetail(42) gives order/42, which
     * matches this pattern.
     */
    const val ORDER_DETAIL = "order/{orderId}"
    const val TRACK = "track/{orderId}"
    const val DRIVER_ROUTE = "driver_route/{orderId}"
    const val ADMIN_ASSIGN = "admin_assign/{orderId}"

    fun orderDetail(id: Int) = "order/$id"
    fun track(id: Int) = "track/$id"
    fun driverRoute(id: Int) = "driver_route/$id"
    fun adminAssign(id: Int) = "admin_assign/$id"
}
