package com.dallario.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dallario.data.MiningStore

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
        val launch = ++generation
        busyKey = activeKey
        refreshing = true
        // One coroutine for the lap; the busy flag clears only for the newest lap.
        val doRefresh = action
        store.launch {
            try {
                doRefresh(it)
            } finally {
                if (launch == generation) {
                    busyKey = null
                    refreshing = false
                }
            }
        }
    }
}
