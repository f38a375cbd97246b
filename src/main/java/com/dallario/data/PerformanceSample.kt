/*
 * Pairs a Long created value with a map of WorkerStats keyed by string.
 */
package com.dallario.data

data class PerformanceSample(
    val created: Long,
    val workers: Map<String, WorkerStats>
)
