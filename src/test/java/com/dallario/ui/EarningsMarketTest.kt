/*
 * Checks when EarningsMarket gives a price and an earnings estimate for a BTC pool. The outcome
 * depends on how fresh and how successful the pool and price loads recorded in MiningState are.
 */
package com.dallario.ui

import com.dallario.data.MiningState
import com.dallario.data.Normalize
import com.dallario.data.RequestState
import com.dallario.data.Resource
import com.dallario.ui.components.EarningsMarket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class EarningsMarketTest {
    private val now = System.currentTimeMillis()
    private val pool = Normalize.pools(Normalize.parse(
        """[{"id":"btc","coin":{"symbol":"BTC"},"networkStats":{"networkHashrate":1e18}}]""")).single()

    /**
     * Builds the market from a one-pool state with a BTC price of 60,000, so only the two request
     * states vary.
     */
    private fun market(pools: RequestState, prices: RequestState) = EarningsMarket(
        MiningState(pools = listOf(pool), prices = mapOf("BTC" to 60_000.0),
            requests = mapOf(Resource.POOLS to pools, Resource.PRICES to prices)),
        now,
    )

    @Test
    fun pricesAndEstimatesNeedAFreshSuccessfulLoad() {
        // A successful load one second old counts as fresh for both.
        val fresh = RequestState(lastUpdated = now - 1_000)
        val ok = market(fresh, fresh)
        assertEquals(60_000.0, ok.priceFor("btc")!!, 0.0)
        assertNotNull(ok.estimateFor(pool)!!.usdPerDay)
        // A failed or stale price load drops the price, not the estimate.
        listOf(RequestState(error = "down", lastUpdated = now), RequestState(lastUpdated = now - 6 * 60_000)).forEach { prices ->
            val m = market(fresh, prices)
            assertNull(m.priceFor("BTC"))
            assertNull(m.estimateFor(pool)!!.usdPerDay)
        }
        // A failed or stale pool load gives no estimate.
        listOf(RequestState(error = "down", lastUpdated = now), RequestState(lastUpdated = now - 4 * 60_000)).forEach { pools ->
            assertNull(market(pools, fresh).estimateFor(pool))
        }
    }
}
