/*
 * Defines the app's light and dark palettes and installs one of them. DallaRioTheme picks a
 * palette by the dark flag and provides it through LocalAppColors. It also maps the same fields
 * into a Material colour scheme, so custom and Material components draw from one set of colours.
 */
package com.dallario.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The dark field records which palette this is; here it is false.
 */
val LightColors = AppColors(
    background = Color(0xFFF6F8FB), card = Color.White, text = Color(0xFF0C1424),
    subtext = Color(0xFF5B6B82), primary = Color(0xFF2563EB), secondary = Color(0xFF047857),
    negative = Color(0xFFDC2626), border = Color(0xFFDBE2EC), inactive = Color(0xFF69788D), dark = false
)

val DarkColors = AppColors(
    background = Color(0xFF09090B), card = Color(0xFF18181B), text = Color(0xFFFAFAFA),
    subtext = Color(0xFFA1A1AA), primary = Color(0xFF3B82F6), secondary = Color(0xFF34D399),
    negative = Color(0xFFF87171), border = Color(0xFF27272A), inactive = Color(0xFF8B8B95), dark = true
)

/**
 * As a static local, a new value recomposes the whole provided subtree rather than only its
 * readers. The default is DarkColors when no DallaRioTheme is above.
 */
val LocalAppColors = staticCompositionLocalOf { DarkColors }

/**
 * Nothing here reads the system setting; the caller alone decides the dark flag.
 */
@Composable
internal fun DallaRioTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Several Material roles share one palette field. Surface, background and surfaceContainer all
    // take background, while surfaceVariant and the High and Low containers take card.
    val c = if (dark) DarkColors else LightColors
    // Both branches map the same AppColors fields, so a role added to one must be added to the
    // other.
    val scheme = if (dark) darkColorScheme(
        primary = c.primary, onPrimary = Color.White, secondary = c.secondary,
        surface = c.background, onSurface = c.text, surfaceVariant = c.card, onSurfaceVariant = c.subtext,
        error = c.negative, outline = c.border, outlineVariant = c.border, background = c.background,
        onBackground = c.text, surfaceContainer = c.background, surfaceContainerHigh = c.card,
        surfaceContainerLow = c.card
    ) else lightColorScheme(
        primary = c.primary, onPrimary = Color.White, secondary = c.secondary,
        surface = c.background, onSurface = c.text, surfaceVariant = c.card, onSurfaceVariant = c.subtext,
        error = c.negative, outline = c.border, outlineVariant = c.border, background = c.background,
        onBackground = c.text, surfaceContainer = c.background, surfaceContainerHigh = c.card,
        surfaceContainerLow = c.card
    )
    // Both Theme.colors and the Material scheme are built from c, so they always show the same
    // palette.
    CompositionLocalProvider(LocalAppColors provides c) { MaterialTheme(colorScheme = scheme, content = content) }
}
