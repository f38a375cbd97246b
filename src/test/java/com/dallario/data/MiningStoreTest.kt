/*
 * Tests MiningStore against an in-memory FakeApi and MemoryPrefs on a StandardTestDispatcher that
 * shares runTest's scheduler. Each test therefore decides when queued loads run, using runCurrent
 * or advanceUntilIdle. The cases cover the default pool, what switching pools and wallets wipes
 * and reloads, payment paging, dropping a superseded load, skipping best stats and clearing prices
 * on failure.
 */
package com.dallario.data

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class MiningStoreTest {
    /**
     * Serves pools parsed from the given JSON and logs miner, blocks, best-stats and payments
     * calls as text that the tests match on. Blocks, prices and payment pages are swappable
     * lambdas, so a test can make a load hang or fail.
     */
    private class FakeApi(json: String) : MiningApi {
        val pools = Normalize.pools(Normalize.parse(json))
        val calls = mutableListOf<String>()
        var paymentPage: (Int) -> List<Payment> = { emptyList() }
        var blocks: suspend () -> List<Block> = { emptyList() }
        var prices: suspend () -> Map<String, Double> = { mapOf("BC2" to 2.0) }
        override suspend fun getPools() = pools
        override suspend fun getMiner(id: String, wallet: String): MinerStats {
            calls += "miner $id $wallet"
            // A pendingBalance of 1 lets tests tell loaded miner data (1.0) from wiped data
            // (null).
            return Normalize.miner(Normalize.parse("""{"pendingBalance":1}"""))
        }
        override suspend fun getBlocks(id: String): List<Block> { calls += "blocks $id"; return blocks() }
        override suspend fun getBestStats(id: String): BestStats { calls += "best $id"; return BestStats(null, emptyList()) }
        override suspend fun getPrices(symbols: List<String>) = prices()
        override suspend fun getPoolPerformance(id: String, range: HistoryRange) = emptyList<PoolPerformanceSample>()
        override suspend fun getMinerBestStats(id: String, wallet: String) = MinerBestStats(null, emptyList())
        override suspend fun getPayments(id: String, wallet: String, page: Int): List<Payment> {
            calls += "payments $page"
            return paymentPage(page)
        }
        override suspend fun getMinerPerformance(id: String, wallet: String, range: HistoryRange) = emptyList<PerformanceSample>()
    }

    /**
     * Keeps the last saved preferences in a field so tests can read what the store wrote.
     */
    private class MemoryPrefs(var saved: SavedPrefs = SavedPrefs()) : PrefsStore {
        override fun load() = saved
        override fun save(prefs: SavedPrefs) { saved = prefs }
    }

    private fun pool(id: String, symbol: String = "BC2", scheme: String = "PPLNS", more: String = "") =
        """{"id":"$id","coin":{"symbol":"$symbol"$more},"paymentProcessing":{"payoutScheme":"$scheme"}}"""

    private fun blocks(id: String) = Normalize.blocks(Normalize.parse("""[{"id":"$id","created":"2024-01-01T00:00:00Z"}]"""))

    private val twoPools = "[${pool("solo", scheme = "SOLO")},${pool("main")}]"

    /** A hydrated store whose first pool load has run. */
    private fun TestScope.started(api: FakeApi, prefs: MemoryPrefs = MemoryPrefs()): MiningStore {
        // Nothing the store launches runs until the test advances the scheduler. SupervisorJob
        // keeps one failed load from cancelling the others.
        val store = MiningStore(api, CoroutineScope(SupervisorJob() + StandardTestDispatcher(testScheduler)), prefs)
        store.hydrate()
        store.launch { fetchPools() }
        // Drains hydrate's and the pool load's queued work, including the loads started for the
        // chosen pool.
        advanceUntilIdle()
        return store
    }

    /**
     * Builds count payments with ids p<page>-<i> and timestamps falling by 1 ms from created.
     */
    private fun payments(page: Int, created: Long, count: Int = 100) =
        List(count) { i -> Payment("p$page-$i", "BC2", "w", 1.0, "", null, null, created - i) }

    @Test
    fun defaultPoolIsTheSavedOneElseBc2PplnsElseTheFirst() = runTest {
        // A saved pool is kept even when it is SOLO. A saved id that no longer exists falls back
        // to the BC2 PPLNS pool, and that choice is written back. With no BC2 PPLNS pool, the
        // first pool is chosen.
        assertEquals("solo", started(FakeApi(twoPools), MemoryPrefs(SavedPrefs(selectedPoolId = "solo"))).current.selectedPoolId)
        val prefs = MemoryPrefs(SavedPrefs(selectedPoolId = "gone"))
        assertEquals("main", started(FakeApi(twoPools), prefs).current.selectedPoolId)
        assertEquals("main", prefs.saved.selectedPoolId)
        val noBc2 = "[${pool("x", symbol = "XEL")},${pool("y", symbol = "BC2", scheme = "SOLO")}]"
        assertEquals("x", started(FakeApi(noBc2)).current.selectedPoolId)
    }

    @Test
    fun switchingPoolsWipesPoolAndWalletDataAndLoadsTheNewPool() = runTest {
        val api = FakeApi(twoPools)
        api.blocks = { blocks("b1") }
        val prefs = MemoryPrefs(SavedPrefs(walletAddresses = mapOf("main" to "w")))
        val store = started(api, prefs)
        assertEquals(1, store.current.blocks.size)
        assertEquals(1.0, store.current.minerStats!!.pendingBalance!!, 0.0)
        // From here on, blocks never complete, so the new pool's load stays in flight.
        api.blocks = { CompletableDeferred<List<Block>>().await() }
        store.setSelectedPool("solo")
        // Checked before any coroutine runs, so the wipe and the prefs write happen inside
        // setSelectedPool itself.
        assertTrue(store.current.blocks.isEmpty())
        assertNull(store.current.minerStats)
        assertEquals("solo", prefs.saved.selectedPoolId)
        // Only now does the blocks load for solo start. It hangs, so BLOCKS stays loading.
        runCurrent()
        assertEquals("blocks solo", api.calls.last { it.startsWith("blocks") })
        assertTrue(store.current.request(Resource.BLOCKS).loading)
    }

    @Test
    fun walletChangesReloadOnlyTheSelectedPool() = runTest {
        val api = FakeApi(twoPools)
        val prefs = MemoryPrefs()
        val store = started(api, prefs)
        store.setWalletAddress("main", "  addr ")
        advanceUntilIdle()
        assertEquals("addr", store.current.selectedWallet)
        assertTrue("miner main addr" in api.calls)
        assertEquals(mapOf("main" to "addr"), prefs.saved.walletAddresses)
        // Another pool's wallet is stored without touching the shown wallet data.
        api.calls.clear()
        store.setWalletAddress("solo", "other")
        advanceUntilIdle()
        // Changing a pool that isn't selected only stores the wallet.
        assertTrue(api.calls.isEmpty())
        assertEquals(1.0, store.current.minerStats!!.pendingBalance!!, 0.0)
        // Clearing the selected pool's wallet wipes its data and loads nothing.
        store.setWalletAddress("main", " ")
        advanceUntilIdle()
        assertNull(store.current.minerStats)
        assertEquals(mapOf("solo" to "other"), store.current.walletAddresses)
        assertTrue(api.calls.isEmpty())
    }

    @Test
    fun paymentsPagingStopsAtTheWindowTenPagesOrAShortPage() = runTest {
        val now = System.currentTimeMillis()
        // One millisecond before the payment window starts, so a page built with it falls outside
        // the window.
        val old = paymentWindowStart(now) - 1
        // pages served, pages fetched, window complete, payments kept
        val cases = listOf<Pair<(Int) -> List<Payment>, List<Any>>>(
            { p: Int -> payments(p, if (p == 1) old else now) } to listOf(2, true, 200),
            { p: Int -> payments(p, now) } to listOf(10, false, 1000),
            { p: Int -> payments(p, now, 40) } to listOf(1, true, 40),
        )
        // First case: page 1 is old, so paging stops after 2 pages and all 200 payments are kept.
        // Second: every page is recent, so paging stops at the 10-page cap with the window
        // incomplete. Third: a 40-item page is short, so one page ends it. In each case the next
        // page equals the number of pages fetched.
        cases.forEach { (pages, expected) ->
            val api = FakeApi(twoPools).apply { paymentPage = pages }
            val store = started(api)
            store.setWalletAddress("main", "w")
            advanceUntilIdle()
            val s = store.current
            assertEquals(expected, listOf(api.calls.count { it.startsWith("payments") }, s.paymentsWindowComplete, s.payments.size))
            assertEquals(expected[0], s.paymentsNextPage)
        }
    }

    @Test
    fun fetchMorePaymentsAppendsTheNextPage() = runTest {
        val now = System.currentTimeMillis()
        val api = FakeApi(twoPools)
        // Page 0 is recent and page 1 old, so the first load stops after two full pages with more
        // left. Page 2 holds 30 items.
        api.paymentPage = { p -> payments(p, if (p == 0) now else paymentWindowStart(now) - 1, if (p == 2) 30 else 100) }
        val store = started(api)
        store.setWalletAddress("main", "w")
        advanceUntilIdle()
        assertTrue(store.current.paymentsHasMore)
        // Fetches page 2, which is short and so ends paging: 200 + 30 = 230 payments, next page 3.
        store.launch { fetchMorePayments("main", "w") }
        advanceUntilIdle()
        assertEquals("payments 2", api.calls.last())
        assertEquals(3, store.current.paymentsNextPage)
        assertEquals(230, store.current.payments.size)
        assertFalse(store.current.paymentsHasMore)
    }

    @Test
    fun aSupersededLoadIsDropped() = runTest {
        val api = FakeApi(twoPools)
        val store = started(api)
        val slow = CompletableDeferred<List<Block>>()
        api.blocks = { slow.await() }
        // The first load starts and waits on slow. The second load is started before slow
        // completes with old blocks.
        store.launch { fetchBlocks("main") }
        runCurrent()
        api.blocks = { blocks("new") }
        store.launch { fetchBlocks("main") }
        slow.complete(blocks("old"))
        advanceUntilIdle()
        // Only the newer load's blocks are kept, and BLOCKS is not left loading.
        assertEquals(listOf("new"), store.current.blocks.map { it.id })
        assertFalse(store.current.request(Resource.BLOCKS).loading)
    }

    @Test
    fun bestStatsSkipQuantusPoolsAndPoolsListingThemUnsupported() = runTest {
        // q is quantus by coin family and x lists beststats as unsupported. Both are skipped even
        // when fetchBestStats is called directly, so only main reaches the API.
        val json = "[${pool("main")},${pool("q", symbol = "QTC", more = ",\"family\":\"quantus\"")}," +
            """{"id":"x","coin":{"symbol":"XEL"},"paymentProcessing":{"payoutScheme":"PPLNS"},"quantus":{"unsupported":["beststats"]}}]"""
        val api = FakeApi(json)
        val store = started(api)
        listOf("main", "q", "x").forEach { id ->
            store.setSelectedPool(id)
            store.launch { fetchBestStats(id) }
            advanceUntilIdle()
        }
        assertEquals(listOf("best main"), api.calls.filter { it.startsWith("best") })
    }

    @Test
    fun aFailedPriceLoadClearsThePrices() = runTest {
        val api = FakeApi(twoPools)
        val store = started(api)
        store.launch { fetchPrices() }
        advanceUntilIdle()
        assertEquals(mapOf("BC2" to 2.0), store.current.prices)
        // A failed price load leaves the prices empty rather than stale, with the exception's
        // message as the PRICES error.
        api.prices = { throw ApiException(500, "down") }
        store.launch { fetchPrices() }
        advanceUntilIdle()
        assertTrue(store.current.prices.isEmpty())
        assertEquals("down", store.current.request(Resource.PRICES).error)
    }
}
