/*
 * Checks that the pool, its wallet, auto-refresh and theme chosen in one MainActivity launch come
 * back in a second launch. The first scenario waits for pools, changes the choices through the
 * activity's MiningStore and is closed. The second scenario reads the store's current state and
 * waits for the restored pool's line to render.
 */
package com.dallario

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dallario.data.MiningStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 10: choices made before come back when the app is started again. */
@RunWith(AndroidJUnit4::class)
class RestoreTest {
    init { useStubApi() }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * onActivity runs its block to completion before returning, so store is set by the time it is
     * returned. ViewModelProvider hands back the activity's own MiningViewModel.
     */
    private fun ActivityScenario<MainActivity>.store(): MiningStore {
        lateinit var store: MiningStore
        onActivity { store = ViewModelProvider(it)[MiningViewModel::class.java].store }
        return store
    }

    @Test
    fun poolWalletAutoRefreshAndThemeSurviveARestart() {
        ActivityScenario.launch(MainActivity::class.java).use { first ->
            val store = first.store()
            // The setters only run once the pool list has loaded, with a limit of 20 seconds.
            compose.waitUntil(20_000) { store.current.pools.isNotEmpty() }
            first.onActivity {
                store.setSelectedPool("xel-pplns")
                store.setWalletAddress("xel-pplns", "xel:charlie2m4n6b8v0c1x3z5")
                store.setAutoRefresh(false)
                store.setDarkTheme(false)
            }
        }
        // use has already closed the first scenario, so these values can only come from what was
        // saved.
        ActivityScenario.launch(MainActivity::class.java).use { second ->
            val state = second.store().current
            assertEquals("xel-pplns", state.selectedPoolId)
            assertEquals("xel:charlie2m4n6b8v0c1x3z5", state.selectedWallet)
            assertFalse(state.autoRefresh)
            assertFalse(state.darkTheme)
            compose.waitUntil(20_000) { compose.onAllNodesWithText("XEL · 1.5 MH/s").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
