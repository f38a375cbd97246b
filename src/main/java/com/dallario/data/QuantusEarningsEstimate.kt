/*
 * Groups Quantus network difficulty, block reward and height with their observation time.
 */
package com.dallario.data

/**
 * All four fields are non-null with no defaults, so each must be supplied.
 */
data class QuantusEarningsEstimate(
  val networkDifficulty: Double,
  val blockReward: Double,
  val blockHeight: Double,
  val observedAt: Long
)
