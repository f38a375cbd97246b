/*
 * Fetches pool, miner, block, payment, performance, best-share and price data over HTTP: each
 * method builds a URL, reads it as JSON through requestJson with the injected fetcher, and hands
 * the element to the matching Normalize function. Miner URLs extend pool URLs, with the pool id
 * and the wallet each encoded.
 */
package com.dallario.data

import kotlinx.serialization.json.JsonElement

class HttpMiningApi(private val fetcher: Fetcher = HttpFetcher) : MiningApi {
    private fun poolPath(id: String): String = "${apiBase()}/pools/${encodeUriComponent(id)}"

    private fun minerPath(id: String, wallet: String): String =
        "${poolPath(id)}/miners/${encodeUriComponent(wallet)}"

    private suspend fun read(url: String): JsonElement = requestJson(url, fetcher = fetcher)

    override suspend fun getPools(): List<Pool> = Normalize.pools(read("${apiBase()}/pools"))
    override suspend fun getMiner(id: String, wallet: String): MinerStats {
        return Normalize.miner(read(minerPath(id, wallet)))
    }

    override suspend fun getBlocks(id: String): List<Block> {
        // Only the first page of up to 100 blocks is requested.
        return Normalize.blocks(read("${poolPath(id)}/blocks?page=0&pageSize=100"))
    }

    override suspend fun getPayments(id: String, wallet: String, page: Int): List<Payment> {
        return Normalize.payments(read("${minerPath(id, wallet)}/payments?page=$page&pageSize=$PAYMENT_PAGE_SIZE"))
    }

    /**
     * The pool endpoint takes the range as r, while the miner endpoint below takes it as mode.
     */
    override suspend fun getPoolPerformance(id: String, range: HistoryRange): List<PoolPerformanceSample> {
        return Normalize.poolPerformance(read("${poolPath(id)}/performance?r=${range.api}"))
    }

    override suspend fun getMinerPerformance(id: String, wallet: String, range: HistoryRange): List<PerformanceSample> {
        return Normalize.performance(read("${minerPath(id, wallet)}/performance?mode=${range.api}"))
    }

    override suspend fun getBestStats(id: String): BestStats {
        return Normalize.bestStats(read("${poolPath(id)}/beststats"))
    }

    override suspend fun getMinerBestStats(id: String, wallet: String): MinerBestStats {
        return Normalize.minerBestStats(read("${minerPath(id, wallet)}/beststats"))
    }

    override suspend fun getPrices(symbols: List<String>): Map<String, Double> {
        // Duplicates are dropped, so BTC, BTC, ETH is sent as BTC,ETH in one encoded parameter.
        val symbolList = symbols.distinct().joinToString(",")
        // Prices come from apiOrigin rather than apiBase, outside the pools path.
        return Normalize.prices(read("${apiOrigin()}/api/prices?symbols=${encodeUriComponent(symbolList)}"))
    }
}
