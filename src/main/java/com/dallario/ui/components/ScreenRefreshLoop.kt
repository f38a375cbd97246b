package com.dallario.ui.components

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * The screen-refresh loop: refreshes on the first run or when auto-refresh is on, then keeps
 * refreshing every [intervalMs] while auto-refresh is on.
 */
internal suspend fun screenRefreshLoop(
    firstTurn: Ref.BooleanRef,
    immediate: Boolean,
    refresher: ScreenRefresh,
    intervalMs: Long,
) {
    if (firstTurn.element || immediate) refresher.refresh()
    // Cleared so that later runs with auto-refresh off skip the refresh.
    firstTurn.element = false
    if (!immediate) return
    do {
        // The delay comes first, so there is no second refresh straight after the initial one.
        delay(intervalMs)
        refresher.refresh()
    } while (true)
}
