/*
 * Carries the HTTP status code together with the user-facing message.
 */
package com.dallario.data

class ApiException(val status: Int, message: String) : Exception(message)
