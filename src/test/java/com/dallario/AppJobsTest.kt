/*
 * Runs the app's user journeys end to end under Robolectric against a stub pool API, one test per
 * screen or task. Each test launches MainActivity through the compose rule and waits until the
 * store holds a selected pool and blocks. It then drives the UI by text and content description.
 * Each test checks what is on screen and what the store and saved preferences hold. The expected
 * strings are the stub's figures as the app's formatters render them.
 */
package com.dallario

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dallario.data.HistoryRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app's jobs (shared/scope.md), each from MainActivity against the stub pool API. */
@RunWith(AndroidJUnit4::class)
class AppJobsTest {
    /**
     * This runs while the test instance is built, before the rule launches the activity. The stub
     * API is therefore ready and the view model factory already cleared when the activity starts.
     */
    init { useStubApi() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A wallet address the stub API recognises, used wherever a test needs a valid saved wallet.
     */
    private val alpha = "bc1qalpha4w7k2m9x8c3v5n6b1z0q"

    /**
     * The app counts as ready once a pool is selected and its blocks have loaded; every test
     * starts from here.
     */
    private fun started() = rule.waitForState { it.selectedPoolId != null && it.blocks.isNotEmpty() }

    private fun withWallet(address: String) {
        started()
        // Writes straight to the store on the UI thread, skipping the wallet form.
        rule.runOnUiThread { rule.store.setWalletAddress("bc2-pplns", address) }
    }

    private fun tab(name: String) {
        // Clicks the last node that carries the text, so an earlier node with the same words is
        // skipped.
        rule.onAllNodesWithText(name).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.waitForIdle()
    }

    /**
     * Robolectric records started activities; each call takes the next intent off that record, or
     * returns null when none is left.
     */
    private fun nextStarted(): Intent = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun dashboardShowsFiguresRangesBestSharesAndTopMiners() {
        started()
        listOf("2.5 PH/s", "SHA-256", "118 workers", "320 PH/s", "44,123,456,789,012", "81,234", "1%", "0.01 BC2", "87%")
            .forEach { rule.waitForText(it) }
        // The stub returns 24 points for the DAY range and 30 for MONTH.
        rule.waitForState { it.poolPerformance.size == 24 && it.bestStats != null }
        rule.waitForText("Best shares")
        assertTrue(rule.hasText("2,400,000,000,000"))
        assertTrue(rule.hasText("310 TH/s"))
        rule.click("30d")
        rule.waitForState { it.poolPerformanceRange == HistoryRange.MONTH && it.poolPerformance.size == 30 }
        // A pool that lists beststats as unsupported shows no best shares.
        rule.runOnUiThread { rule.store.setSelectedPool("xel-pplns") }
        rule.waitForText("1.5 MH/s")
        rule.waitForState { it.poolPerformance.isNotEmpty() }
        // This is checked only after the new pool's history has arrived, so the dashboard has
        // already recomposed for that pool.
        assertFalse(rule.hasText("Best shares"))
    }

    @Test
    fun poolSelectorSearchesAndSwitchesPools() {
        started()
        // Tapping the selected pool's name opens the search sheet.
        rule.click("Bitcoin II")
        rule.waitForText("Search coins")
        // A query that matches no pool shows the empty label. The field is then found by its text
        // "zzz" so the query can be replaced.
        rule.onAllNodesWithText("Search coins")[0].performTextReplacement("zzz")
        rule.waitForText("No pools match this search.")
        rule.onAllNodesWithText("zzz")[0].performTextReplacement("xel")
        rule.click("Xelis")
        // The switch waits for the new pool's blocks as well, and the choice is persisted under
        // selectedPoolId.
        rule.waitForState { it.selectedPoolId == "xel-pplns" && it.blocks.any { b -> b.blockHeight == 909990.0 } }
        assertEquals("xel-pplns", savedPrefs.getString("selectedPoolId", null))
        // The sheet counts as closed once its search label has disappeared.
        rule.waitUntil { !rule.hasText("Search coins") }
        rule.waitForText("XEL · 1.5 MH/s")
    }

    @Test
    fun walletIsValidatedSavedAndRemoved() {
        started()
        rule.click("Add mining address")
        val field = rule.onNodeWithContentDescription("Public wallet address")
        // An address containing a space fails validation.
        field.performTextReplacement("two words")
        rule.click("Save wallet")
        rule.waitForText("Check for spaces or extra text. Use a public address, never a recovery phrase.")
        // A draft and its error outlive recreating the activity, as on a rotation.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertTrue(rule.hasText("two words"))
        assertTrue(rule.hasText("Check for spaces or extra text. Use a public address, never a recovery phrase."))
        // Surrounding spaces are trimmed before saving, so the stored address equals alpha
        // exactly.
        field.performTextReplacement("  $alpha ")
        rule.click("Save wallet")
        rule.waitForState { it.walletFor("bc2-pplns") == alpha }
        assertTrue(savedPrefs.getString("walletAddresses", "")!!.contains(alpha))
        rule.click("Manage wallet")
        rule.click("Remove saved wallet")
        // Removing the only saved wallet empties the map, and the button text switches back to
        // adding.
        rule.waitForState { it.walletAddresses.isEmpty() }
        rule.waitForText("Add mining address")
    }

    @Test
    fun workersOfAWallet() {
        withWallet(alpha)
        tab("Workers")
        rule.waitForText("rig-03")
        listOf("rig-01", "rig-02", "2 / 3", "310 TH/s", "1,520").forEach { rule.waitForText(it) }
        rule.waitForState { it.minerPerformance.size == 24 && it.minerBestStats != null }
    }

    @Test
    fun blocksAndAFilterChip() {
        started()
        tab("Blocks")
        rule.waitForText("Block #81,230")
        assertTrue(rule.hasText("MATURING") && rule.hasText("ORPHANED"))
        // The Orphaned chip keeps orphaned blocks and hides the rest. So 81,044 stays, while
        // 81,230 and 81,101 go.
        rule.click("Orphaned")
        rule.waitUntil { !rule.hasText("Block #81,230") }
        assertTrue(rule.hasText("Block #81,044"))
        assertFalse(rule.hasText("Block #81,101"))
    }

    @Test
    fun earningsPaymentsAndOlderPages() {
        withWallet(alpha)
        tab("Earnings")
        // The first page holds 100 payments. One older page brings the total to 130, and with
        // nothing older left, the load button disappears.
        rule.waitForText("100 loaded")
        listOf("Estimated earnings", "0.4231 BC2", "12.875 BC2", "Show more payments").forEach { rule.waitForText(it) }
        rule.click("Load older payments")
        rule.waitForText("130 loaded")
        assertEquals(130, rule.store.current.payments.size)
        assertFalse(rule.hasText("Load older payments"))
    }

    @Test
    fun settingsThemeAutoRefreshWalletsAndLinks() {
        withWallet(alpha)
        tab("Settings")
        // The app starts dark here, so one click turns it light and saves "light".
        rule.onNodeWithContentDescription("Dark mode").performScrollTo().performClick()
        rule.waitForState { !it.darkTheme }
        assertEquals("light", savedPrefs.getString("theme", null))
        rule.onNodeWithContentDescription("Auto refresh").performScrollTo().performClick()
        rule.waitForState { !it.autoRefresh }
        assertFalse(savedPrefs.getBoolean("autoRefresh", true))
        // Cancelling the confirmation leaves the wallet saved; confirming removes every saved
        // wallet.
        rule.click("Remove saved wallets")
        rule.click("Cancel")
        assertEquals(alpha, rule.store.current.walletFor("bc2-pplns"))
        rule.click("Remove saved wallets")
        rule.click("Remove all saved wallets")
        rule.waitForText("Saved wallets removed.")
        assertTrue(rule.store.current.walletAddresses.isEmpty())
        // The privacy link starts an activity whose data string is the policy page.
        rule.click("Privacy policy")
        assertEquals("https://hashdeck.example/privacy-policy.html", nextStarted().dataString)
        assertTrue(rule.hasText("1.3.0"))
    }

    @Test
    fun connectShowsEndpointLoginAndShares() {
        withWallet(alpha)
        rule.click("Connect a miner")
        // The default region and the lowest port give a plain TCP endpoint. Switching region
        // changes the host, and port 4444 switches the scheme to TLS.
        rule.waitForText("stratum+tcp://pool.example:3333")
        rule.click("EU · France")
        rule.waitForText("stratum+tcp://eu.pool.example:3333")
        rule.click("Port 4444")
        rule.waitForText("stratum+ssl://eu.pool.example:4444")
        // The wallet appears as the login, and the fingerprint is shown because this port has one.
        assertTrue(rule.hasText(alpha) && rule.hasText("9F:2A:41:C7:0B:6E:D3:18"))
        rule.click("Share")
        // Share starts a chooser that wraps a send intent; that intent's text must carry the TLS
        // endpoint and the wallet.
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("stratum+ssl://eu.pool.example:4444") && text.contains(alpha))
    }

    @Test
    fun unknownWalletShowsTheApiMessage() {
        // An address the stub doesn't recognise makes the miner fetches fail with the API's own
        // message.
        withWallet("bc1qnobodyknowsthiswallet")
        tab("Workers")
        // The three miner fetches fail in any order: wait for the stats' own notice.
        rule.waitForText("Could not refresh workers")
        assertTrue(rule.hasText("No data was found for this pool or wallet", substring = true))
    }
}
