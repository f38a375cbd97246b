package com.dallario.data

/**
 * Per-resource request status: whether it is loading, the last error and when it
 * was last updated.
 */
data class RequestState(
    val loading: Boolean = false,
    val error: String? = null,
    /** Time of the last update, null if none. */
    val lastUpdated: Long? = null,
)
