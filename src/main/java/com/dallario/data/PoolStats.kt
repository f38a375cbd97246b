package com.dallario.data

/** Pool-wide aggregate stats. */
data class PoolStats(
  val connectedMiners: Double? = null,
  val connectedWorkers: Double? = null,
  val poolHashrate: Double? = null,
  val sharesPerSecond: Double? = null,
)
