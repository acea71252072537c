package com.allalia.delivery.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.allalia.delivery.data.api.ApiClient
import com.allalia.delivery.data.models.Order
import com.allalia.delivery.data.models.User
import com.allalia.delivery.ui.booking.BookOrderScreen
import com.allalia.delivery.ui.components.AllaliaTopBar
import com.allalia.delivery.ui.components.EmptyState
import com.allalia.delivery.ui.components.LoadingBox
import com.allalia.delivery.ui.components.OrderListCard
import com.allalia.delivery.ui.driver.DriverHomeScreen
import com.allalia.delivery.ui.home.CustomerHomeScreen
import com.allalia.delivery.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/** Adds the tab destinations of the signed-in shell to its inner graph. */
internal fun NavGraphBuilder.mainTabGraph(
    navController: NavHostController,
    user: User,
    onOrderClick: (Int) -> Unit,
    onDriverRoute: (Int) -> Unit,
    appViewModel: AppViewModel,
    onTrack: (Int) -> Unit,
    olaApiKey: String,
    onAdminAssign: (Int) -> Unit,
    onLogout: () -> Unit,
) = MainTabsGraph(user, onOrderClick, onDriverRoute, appViewModel, onTrack, navController, olaApiKey, onAdminAssign, onLogout)(this)

/** Switches tab keeping one entry per tab, each with its saved state. */
internal fun NavHostController.switchTab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
internal fun RowScope.BottomNavItems(items: List<BottomItem>, currentRoute: String?, tabNav: NavHostController) {
    items.forEach { item ->
        NavigationBarItem(
            selected = currentRoute == item.route,
            onClick = { tabNav.switchTab(item.route) },
            icon = { Icon(item.icon, contentDescription = null) },
            label = { Text(item.label) },
        )
    }
}

/** The customer's home, or the driver's dashboard. */
@Composable
internal fun HomeTabContent(
    user: User,
    onOrderClick: (Int) -> Unit,
    onDriverRoute: (Int) -> Unit,
    appViewModel: AppViewModel,
    onTrack: (Int) -> Unit,
    tabNav: NavHostController,
) {
    if (user.user_type == "driver") {
        DriverHomeScreen(user, onOrderClick, onDriverRoute, appViewModel)
    } else {
        CustomerHomeScreen(
            user = user,
            config = appViewModel.config,
            onBook = { tabNav.switchTab(Routes.BOOK_TAB) },
            onOrders = { tabNav.switchTab(Routes.ORDERS_TAB) },
            onTrackOrder = onTrack,
        )
    }
}

@Composable
internal fun BookTabContent(user: User, olaApiKey: String, appViewModel: AppViewModel, onOrderClick: (Int) -> Unit) {
    BookOrderScreen(user, olaApiKey, appViewModel.config?.skip_payment == true, onOrderCreated = onOrderClick)
}

/** The orders the server shows this user: a customer's own, a driver's deliveries, all for an admin. */
@Composable
internal fun OrdersTabContent(user: User, appViewModel: AppViewModel, onOrderClick: (Int) -> Unit) {
    var orders by remember { mutableStateOf<List<Order>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun load() {
        scope.launch {
            loading = true
            error = null
            try {
                orders = ApiClient.service.getOrders()
                orders.forEach(appViewModel::trackOrderStatus)
            } catch (_: Exception) {
                error = "Could not load orders."
            } finally {
                loading = false
            }
        }
    }
    LaunchedEffect(Unit) { load() }
    val title = when (user.user_type) {
        "driver" -> "My Deliveries"
        "admin" -> "All Orders"
        else -> "My Orders"
    }
    Scaffold(topBar = { AllaliaTopBar(title) { TextButton(onClick = { load() }) { Text("Refresh") } } }) { padding ->
        when {
            loading -> LoadingBox(Modifier.padding(padding))
            error != null -> EmptyState(error!!, Modifier.padding(padding))
            orders.isEmpty() -> EmptyState("No orders yet.", Modifier.padding(padding))
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(orders, key = { it.id }) { order -> OrderListCard(order) { onOrderClick(order.id) } }
            }
        }
    }
}
