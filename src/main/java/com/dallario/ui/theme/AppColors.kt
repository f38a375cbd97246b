/*
 * Groups one palette's colors with a dark-mode flag; Theme.colors returns the current instance to
 * composables.
 */
package com.dallario.ui.theme

import androidx.compose.ui.graphics.Color

data class AppColors(
    val background: Color,
    val card: Color,
    val text: Color,
    val subtext: Color,
    val primary: Color,
    val secondary: Color,
    val negative: Color,
    val border: Color,
    val inactive: Color,
    val dark: Boolean
)
