/*
 * Runs blocking GET requests on the IO dispatcher and returns the status with the body text, so
 * callers must check the status themselves.
 */
package com.dallario.data

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HttpFetcher : Fetcher {
    override suspend fun get(url: String): HttpResult = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "1Miner.Net-Android/1.3.0")
            val status = connection.responseCode
            // Reading responseCode sends the request. Error statuses read errorStream instead, and
            // a null stream gives an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            HttpResult(status, stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty())
        } finally {
            connection.disconnect()
        }
    }
}
