package com.callatec.launcher

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Scales a font size by the factor `u` and returns it in sp. */
internal class SpScale(private val u: Float) : (Float) -> TextUnit {
    /**
     * With u = 1.5, invoke(12f) returns 18.sp; u = 1 leaves sizes unchanged.
     */
    override fun invoke(v: Float) = (v * u).sp
}
