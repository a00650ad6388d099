/*
 * Wraps the generate progress content in the same padded, rounded, elevated surface, forwarding
 * the fraction and both count states unchanged.
 */
package com.cms.nettik

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun GenerateProgressSurface(
    frac: Float,
    genProgress: State<Int>,
    genTotal: State<Int>,
) {
    Surface(modifier = Modifier.padding(24.dp), shape = RoundedCornerShape(12.dp), tonalElevation = 8.dp) {
        // Passing State objects leaves reading them to the inner content.
        GenerateProgressContent(frac, genProgress, genTotal)
    }
}
