/*
 * Groups four related Compose colors: a base color, its content color, a container color and that
 * container's content color.
 */
package com.jaltaren.happymoments.ui.theme

import androidx.compose.ui.graphics.Color

data class ColorFamily(
    val color: Color,
    val onColor: Color,
    val colorContainer: Color,
    val onColorContainer: Color
)
