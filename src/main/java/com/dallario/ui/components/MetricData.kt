/*
 * Carries label and value text, plus an optional hint and an accent flag that defaults to false.
 */
package com.dallario.ui.components

data class MetricData(val label: String, val value: String, val hint: String? = null, val accent: Boolean = false)
