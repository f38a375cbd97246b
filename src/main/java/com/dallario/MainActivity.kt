/*
 * Starts the single activity, which gets a MiningViewModel, collects its store's state and passes
 * that state to both the theme and App. App hosts a navigation graph of five tab routes and two
 * full-screen routes, and every screen receives the same store and state snapshot. The bottom bar
 * appears only on tab routes. Tab switches go through navigateSelectTab, which keeps one copy of
 * each tab and restores its saved state. Wallet and Connect close by popping the back stack, and
 * fall back to the dashboard tab when there is nothing to pop.
 */
package com.dallario

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dallario.data.MiningStore
import com.dallario.ui.screens.BlocksScreen
import com.dallario.ui.screens.ConnectScreen
import com.dallario.ui.screens.DashboardScreen
import com.dallario.ui.screens.EarningsScreen
import com.dallario.ui.screens.SettingsScreen
import com.dallario.ui.screens.WalletScreen
import com.dallario.ui.screens.WorkersScreen
import com.dallario.ui.theme.DallaRioTheme
import com.dallario.ui.theme.Theme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This first call uses the default bar styles so content is drawn behind the system bars
        // from the first frame; the effect below then swaps in theme-matched styles.
        enableEdgeToEdge()
        setContent {
            // viewModel() returns the same instance across recompositions and configuration
            // changes, so the store is built and hydrated once for the ViewModel's lifetime.
            val viewModel: MiningViewModel = viewModel()
            val state by viewModel.store.state.collectAsStateWithLifecycle()

            // Keep system bar icons legible against the themed background.
            LaunchedEffect(state.darkTheme) {
                // A dark style gives light icons and a light style gives dark icons; every scrim
                // is transparent so the themed background shows through.
                val systemBarStyle = if (state.darkTheme) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(
                    statusBarStyle = systemBarStyle,
                    navigationBarStyle = systemBarStyle,
                )
            }

            DallaRioTheme(dark = state.darkTheme) {
                App(store = viewModel.store)
            }
        }
    }
}

/**
 * Single-activity host. Routes through the five-tab bottom bar
 * (Dashboard / Workers / Blocks / Earnings / Settings), with Wallet
 * and Connect as full-screen destinations layered on top.
 */
@Composable
fun App(store: MiningStore) {
    val colors = Theme.colors
    val haptics = LocalHapticFeedback.current
    val nav = rememberNavController()
    // This is a second collection of the same store state, taken inside App so the screens get the
    // values directly.
    val state by store.state.collectAsStateWithLifecycle()
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // The route is null before the first back stack entry exists, so the bar shows at start. For
    // example, "wallet" is not in the tab routes, so showBottomNav is false and the bar is hidden.
    val showBottomNav = route == null || route in TABS.map { it.route }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the NavHost all the height that the bar or spacer below leaves free.
        Box(modifier = Modifier.weight(1f)) {
            NavHost(
                navController = nav,
                startDestination = "dashboard",
                enterTransition = { fadeIn() },
                exitTransition = { fadeOut() },
            ) {
                composable("dashboard") {
                    DashboardScreen(
                        store = store, state = state,
                        onOpenConnect = { nav.navigate("connect") },
                        onOpenWallet = { nav.navigate("wallet") },
                    )
                }
                composable("workers") {
                    WorkersScreen(
                        store = store, state = state,
                        onWallet = { nav.navigate("wallet") },
                    )
                }
                composable("blocks") {
                    BlocksScreen(store = store, state = state)
                }
                composable("earnings") {
                    EarningsScreen(
                        store = store, state = state,
                        onWallet = { nav.navigate("wallet") },
                    )
                }
                composable("settings") {
                    SettingsScreen(
                        store = store, state = state,
                        onWallet = { nav.navigate("wallet") },
                    )
                }
                composable(
                    "wallet",
                    enterTransition = { slideInVertically(initialOffsetY = { it / 3 }) + fadeIn() },
                    exitTransition = { slideOutVertically(targetOffsetY = { it / 3 }) + fadeOut() },
                ) {
                    WalletScreen(
                        store = store, state = state,
                        onDismiss = { if (!nav.popBackStack()) nav.navigateSelectTab("dashboard") },
                    )
                }
                composable(
                    "connect",
                    enterTransition = { slideInVertically(initialOffsetY = { it / 3 }) + fadeIn() },
                    exitTransition = { slideOutVertically(targetOffsetY = { it / 3 }) + fadeOut() },
                ) {
                    ConnectScreen(
                        store = store, state = state,
                        onClose = { if (!nav.popBackStack()) nav.navigateSelectTab("dashboard") },
                    )
                }
            }
        }
        // Routes that hide the bar use the spacer below to add bottom inset padding instead, so
        // their content stays clear of the system navigation bar in edge-to-edge mode.
        if (showBottomNav) {
            // Hairline above nav bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.border),
            )
            NavigationBar(
                containerColor = colors.background,
                tonalElevation = 0.dp,
            ) {
                for (tab in TABS) {
                    // This checks the destination and each graph that contains it; "== true" turns
                    // a missing back stack entry into false.
                    val selected = backStack?.destination?.hierarchy?.any { it.route == tab.route } == true
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            if (!selected) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            nav.navigateSelectTab(tab.route)
                        },
                        icon = { Icon(tab.icon, contentDescription = null, modifier = Modifier.size(21.dp)) },
                        modifier = Modifier.padding(top = 0.dp),
                        label = {
                            Text(
                                text = tab.label,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = colors.primary,
                            selectedTextColor = colors.primary,
                            indicatorColor = colors.primary.copy(alpha = 0.12f),
                            unselectedIconColor = colors.inactive,
                            unselectedTextColor = colors.inactive,
                        ),
                    )
                }
            }
        } else {
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}

private data class Tab(val route: String, val label: String, val icon: androidx.compose.ui.graphics.vector.ImageVector)

/**
 * The list order is the bar order, and each route must match a composable route above, or both the
 * bar's visibility and tab selection stop matching.
 */
private val TABS = listOf(
    Tab("dashboard", "Dashboard", Icons.Outlined.Home),
    Tab("workers", "Workers", Icons.Outlined.ShowChart),
    Tab("blocks", "Blocks", Icons.Outlined.Layers),
    Tab("earnings", "Earnings", Icons.Outlined.AccountBalanceWallet),
    Tab("settings", "Settings", Icons.Outlined.Settings),
)

/**
 * For example, going dashboard, then workers, then blocks leaves only dashboard and blocks on the
 * stack, so Back returns to dashboard. The workers state is saved and comes back when its tab is
 * chosen again.
 */
private fun NavHostController.navigateSelectTab(route: String) {
    navigate(route) {
        // Pops to the graph's start destination and saves the state of what was popped, so the
        // back stack never grows past the start entry plus one tab.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
