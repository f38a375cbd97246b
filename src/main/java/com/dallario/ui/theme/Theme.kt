package com.dallario.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

internal object Theme {
    /**
     * Reads the palette supplied by DallaRioTheme. Outside that theme, the DarkColors default of
     * LocalAppColors applies.
     */
    val colors: AppColors
        @Composable @ReadOnlyComposable get() = LocalAppColors.current
}
