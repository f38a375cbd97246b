/*
 * Drives requestJson and HttpMiningApi through a Fetcher built from a lambda. It checks how HTTP
 * statuses, bad bodies, thrown errors and hangs become user messages, and which URLs the client
 * builds.
 */
package com.dallario.data

import java.io.IOException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    private fun fetcher(get: suspend (String) -> HttpResult) = object : Fetcher {
        override suspend fun get(url: String) = get(url)
    }

    /**
     * Returns what the request threw. The !! fails the test with a NullPointerException when the
     * request succeeds.
     */
    private suspend fun failure(get: suspend (String) -> HttpResult): Throwable =
        runCatching { requestJson("https://x.example/a", fetcher(get)) }.exceptionOrNull()!!

    @Test
    fun statusesBodiesAndTimeoutsBecomeUserMessages() = runTest {
        val notFound = failure { HttpResult(404, "") } as ApiException
        assertEquals(404, notFound.status)
        assertEquals("No data was found for this pool or wallet. Check the wallet address and selected pool.", notFound.message)
        assertEquals("This statistic is not available for the selected coin.", failure { HttpResult(501, "") }.message)
        // A status without a message of its own, here a redirect, falls back to the generic text
        // naming the code.
        assertEquals("The pool service returned HTTP 302. Please try again.", failure { HttpResult(302, "{}") }.message)
        val unparseable = failure { HttpResult(200, "{\"a\":") }
        assertTrue(unparseable is IOException)
        assertEquals("Could not load data from miningpool.example. Check your connection and try again.", unparseable.message)
        // A thrown IOException gets the same connection message as an unparseable 200 body.
        assertEquals(unparseable.message, failure { throw IOException("refused") }.message)
        // A fetch that never returns must end in the timeout message.
        assertEquals("The pool service timed out. Pull down to try again.", failure { awaitCancellation() }.message)
        assertEquals("{\"a\":1}", requestJson("u", fetcher { HttpResult(200, "{\"a\":1}") }).toString())
    }

    @Test
    fun urlsFollowTheOriginPropertyAndEncodeIds() = runTest {
        val urls = mutableListOf<String>()
        val api = HttpMiningApi(fetcher { urls += it; HttpResult(200, if ("prices" in it) "{}" else "[]") })
        // The origin property is set only around the first two calls. The payments call after
        // clearProperty uses the default origin.
        System.setProperty("dallario.api.origin", "http://127.0.0.1:9")
        try {
            api.getBlocks("a/b")
            api.getPrices(listOf("BC2", "BC2", "QTC"))
        } finally {
            System.clearProperty("dallario.api.origin")
        }
        // The slash in the pool id becomes %2F. The duplicate BC2 is dropped and the comma is
        // encoded. The space in the wallet becomes %20, not a plus.
        runCatching { api.getPayments("p", "w x", 2) }
        assertEquals(
            listOf(
                "http://127.0.0.1:9/api/proxy/pools/a%2Fb/blocks?page=0&pageSize=100",
                "http://127.0.0.1:9/api/prices?symbols=BC2%2CQTC",
                "https://miningpool.example/api/proxy/pools/p/miners/w%20x/payments?page=2&pageSize=100",
            ),
            urls,
        )
    }
}
