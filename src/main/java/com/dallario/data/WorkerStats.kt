/*
 * Bundles a worker's hashrate and shares-per-second, either of which may be null.
 */
package com.dallario.data

data class WorkerStats(val hashrate: Double?, val sharesPerSecond: Double?)
