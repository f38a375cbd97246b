/*
 * Pairs a `created` Long with a Double value that may be null.
 */
package com.dallario.ui.components

data class ChartPoint(val created: Long, val value: Double?)
