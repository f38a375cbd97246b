package com.dallario.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dallario.data.MiningStore
import kotlin.jvm.internal.Ref

class ScreenRefresh(private val store: MiningStore) {
    var refreshing by mutableStateOf(false)
        private set

    // Key of the current screen; [refresh] records it as the in-flight refresh's key.
    internal var activeKey: String = ""

    // Key of the refresh in flight, or null; a refresh under the same key is skipped.
    private var busyKey: String? = null

    // Bumped per launch so only the latest refresh clears [busyKey].
    private var generation = 0
    internal var action: suspend (MiningStore) -> Unit = {}

    fun refresh() {
        // Skipped only under the same key, so a screen change starts a new lap even while one is
        // in flight.
        if (busyKey == activeKey) return
        val lap = ++generation
        busyKey = activeKey
        refreshing = true
        // One coroutine for the lap; the busy flag clears only for the newest lap.
        val doRefresh = action
        store.launch {
            try {
                doRefresh(this)
            } finally {
                if (lap == generation) {
                    busyKey = null
                    refreshing = false
                }
            }
        }
    }
}

/**
 * The screen's refresher: refreshes on first show, then every [refreshIntervalMillis] while auto
 * refresh is on. A new key or a toggled flag restarts the loop.
 */
@Composable
fun rememberScreenRefresh(
    store: MiningStore,
    autoRefreshEnabled: Boolean,
    autoRefreshKey: String,
    refreshIntervalMillis: Long = 60_000L,
    action: suspend MiningStore.() -> Unit,
): ScreenRefresh {
    val refresher = remember(store) { ScreenRefresh(store) }
    val firstTurn = remember(refresher) { Ref.BooleanRef().apply { element = true } }
    // The latest key and action each composition, so a refresh always acts on the current screen.
    refresher.activeKey = autoRefreshKey
    refresher.action = action
    LaunchedEffect(refresher, autoRefreshKey, autoRefreshEnabled) {
        screenRefreshLoop(firstTurn, autoRefreshEnabled, refresher, refreshIntervalMillis)
    }
    return refresher
}
