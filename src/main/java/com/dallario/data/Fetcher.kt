package com.dallario.data

/**
 * Minimal HTTP layer.
 */
interface Fetcher {
    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend fun get(url: String): HttpResult
}
