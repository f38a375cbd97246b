/*
 * Holds an HTTP response's status code and its body as text.
 */
package com.dallario.data

data class HttpResult(val status: Int, val body: String)
