package com.dallario.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement

const val API_BASE = "https://miningpool.example/api/proxy"
const val API_ORIGIN = "https://miningpool.example"

/** The origin in use: the system property `dallario.api.origin` (read on every call), else [API_ORIGIN]. */
fun apiOrigin(): String = System.getProperty("dallario.api.origin") ?: API_ORIGIN

/** [API_BASE] under the origin in use. */
fun apiBase(): String = apiOrigin() + API_BASE.removePrefix(API_ORIGIN)

// Maximum number of rows requested per payments page.
const val PAYMENT_PAGE_SIZE = 100

/** RFC 3986 unreserved set only, matching JS `encodeURIComponent`. */
fun encodeUriComponent(value: String): String = value
    .let { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
    .replace("%21", "!")
    .replace("%27", "'")
    .replace("%28", "(")
    .replace("%29", ")")
    .replace("%7E", "~")

/** Fetches and normalizes a proxy URL, surfacing user-facing errors. */
suspend fun requestJson(url: String, fetcher: Fetcher, timeoutMs: Long = 15_000): JsonElement {
    // Catch order matters. TimeoutCancellationException extends CancellationException, so it must
    // come first. Other cancellations are rethrown so cancelling the coroutine still works.
    val result = try {
        withTimeout(timeoutMs) { fetcher.get(url) }
    } catch (e: TimeoutCancellationException) {
        throw IOException("The pool service timed out. Pull down to try again.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        throw e
    } catch (e: Exception) {
        throw IOException("Could not load data from miningpool.example. Check your connection and try again.")
    }

    // Any non-2xx status, for example 302 or 500, becomes an ApiException that keeps the status.
    // Only 404 and 501 get specific messages.
    if (result.status !in 200..299) {
        val message = when (result.status) {
            404 -> "No data was found for this pool or wallet. Check the wallet address and selected pool."
            501 -> "This statistic is not available for the selected coin."
            else -> "The pool service returned HTTP ${result.status}. Please try again."
        }
        throw ApiException(result.status, message)
    }

    // A body that fails to parse gets the same user-facing message as a network failure.
    return try {
        Normalize.parse(result.body)
    } catch (e: Exception) {
        throw IOException("Could not load data from miningpool.example. Check your connection and try again.")
    }
}
