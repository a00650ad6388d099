/*
 * Holds one particle's settings; it is private, so only this file can use it.
 */
package com.cms.nettik

import androidx.compose.ui.graphics.Color

private data class Particle(val xFraction: Float, val size: Float, val color: Color, val duration: Int, val phase: Float)
