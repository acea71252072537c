/*
 * Adds five tab destinations to a navigation graph, each route showing one screen built from the
 * user, shared view model and callbacks captured at construction. The class is itself a function
 * of NavGraphBuilder, so it can be passed wherever a graph-building lambda is expected, and each
 * call registers the routes again.
 */
package com.allalia.delivery.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.allalia.delivery.data.models.User
import com.allalia.delivery.ui.admin.AdminHomeScreen
import com.allalia.delivery.ui.profile.ProfileScreen
import com.allalia.delivery.viewmodel.AppViewModel

/**
 * The Int callbacks are only passed on to screens; this class never calls them itself.
 */
internal class MainTabsGraph(
    private val user: User,
    private val onOrderClick: (Int) -> Unit,
    private val onDriverRoute: (Int) -> Unit,
    private val appViewModel: AppViewModel,
    private val onTrack: (Int) -> Unit,
    private val tabNav: NavHostController,
    private val olaApiKey: String,
    private val onAdminAssign: (Int) -> Unit,
    private val onLogout: () -> Unit,
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navGraph: NavGraphBuilder) {
        with(navGraph) {
        // Only the home tab receives tabNav, so it is the only screen here that can navigate
        // within the tab host.
        composable(Routes.HOME_TAB) {
            HomeTabContent(
                user = user,
                onOrderClick = onOrderClick,
                onDriverRoute = onDriverRoute,
                appViewModel = appViewModel,
                onTrack = onTrack,
                tabNav = tabNav
            )
        }
        composable(Routes.BOOK_TAB) {
            BookTabContent(user, olaApiKey, appViewModel, onOrderClick)
        }
        composable(Routes.ORDERS_TAB) {
            OrdersTabContent(user, appViewModel, onOrderClick)
        }
        composable(Routes.ADMIN_TAB) {
            AdminHomeScreen(
                appViewModel = appViewModel,
                onOrderClick = onOrderClick,
                onAssign = onAdminAssign
            )
        }
        // Saving asks the view model to refresh the user, but this instance keeps the user it was
        // built with.
        composable(Routes.PROFILE_TAB) {
            ProfileScreen(
                user = user,
                config = appViewModel.config,
                onLogout = onLogout,
                onProfileSaved = { appViewModel.refreshUser() }
            )
        }
        }
    }
}
