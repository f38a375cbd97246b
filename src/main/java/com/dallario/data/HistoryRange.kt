/*
 * Each history range pairs with the lowercase text in its api field.
 */
package com.dallario.data

enum class HistoryRange(val api: String) { DAY("day"), MONTH("month") }
