/*
 * Immutable snapshot pairing two string-keyed WorkerStats maps with a nullable created value.
 */
package com.dallario.data

data class MinerPerformance(val workers: Map<String, WorkerStats>, val miners: Map<String, WorkerStats>, val created: Long?)
