/*
 * Declares four named tones; nothing here gives any of them data or behavior.
 */
package com.dallario.ui.components

enum class Tone { PRIMARY, SECONDARY, NEGATIVE, SUBTEXT }
