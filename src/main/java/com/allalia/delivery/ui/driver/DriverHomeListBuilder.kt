/*
 * Builds the driver screen's lazy list: each invocation adds a header, then splits the orders
 * currently held in the shared state by status into active and finished groups, each shown under
 * its own header.
 */
package com.allalia.delivery.ui.driver

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.data.models.User
import com.allalia.delivery.ui.components.OrderListCard

/** Contents of the driver screen's list: header, active orders and recently finished ones. */
internal class DriverHomeListBuilder(
    private val user: User,
    private val orders: MutableState<List<Order>>,
    private val onOrderClick: (Int) -> Unit,
    private val onDriverRoute: (Int) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(ls: LazyListScope) {
        ls.item { DriverHeader(user) }

        // Any status other than completed, delivered or rejected counts as active, so unrecognised
        // statuses appear here, while rejected orders appear in neither group.
        val active = orders.value.filter { it.status !in listOf("completed", "delivered", "rejected") }
        val done = orders.value.filter { it.status in listOf("completed", "delivered") }

        ls.item { DriverActiveOrdersHeader(active) }
        if (active.isEmpty()) {
            ls.item { DriverHomeEmptyPlaceholder() }
        } else {
            ls.items(
                active.size,
                key = { i -> active[i].id },
                contentType = { _ -> null },
            ) { i ->
                val order = active[i]
                // Keyed on the callback and order, the lambda is reused across recompositions
                // until either changes, then passes the order's id.
                val onClick = remember(onOrderClick, order) { { onOrderClick(order.id) } }
                val onRouteClick = remember(onDriverRoute, order) { { onDriverRoute(order.id) } }
                DriverOrderCard(order = order, onOpen = onClick, onRoute = onRouteClick)
            }
        }

        // Finished orders
        ls.item { DriverRecentCompletedHeader(done) }
        // Only the first ten finished orders, in the list's existing order, get cards, while the
        // header still receives every finished order.
        val recentDone = done.take(10)
        ls.items(
            recentDone.size,
            key = { i -> recentDone[i].id },
            contentType = { _ -> null },
        ) { i ->
            val order = recentDone[i]
            val onClick = remember(onOrderClick, order) { { onOrderClick(order.id) } }
            OrderListCard(order = order, onClick = onClick)
        }
    }
}
