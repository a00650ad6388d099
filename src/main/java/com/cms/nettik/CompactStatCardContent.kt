/*
 * Lays out a compact stat row in a full-width Box: a tinted icon tile, a weighted text column and,
 * when an action icon is given, a button pinned to the top-end corner. The click handler is built
 * once per set of keys. It runs the caller's callback first and then may show a toast. Nothing is
 * stored between calls beyond that remembered lambda.
 */
package com.cms.nettik

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card content of the compact stat card: a tinted icon tile, the title, the value with an
 * optional "/suffix", an optional subtitle and, when [actionIcon] is set, an action button.
 */
@Composable
internal fun ColumnScope.CompactStatCardContent(
    actionIcon: ImageVector?,
    onAction: (() -> Unit)?,
    color: Color,
    icon: ImageVector,
    title: String,
    valueSuffix: String?,
    value: String,
    sub: String?,
    actionTint: Color
) {

                        // A Box is used so the IconButton can overlay the Row; the button reserves
                        // no width in the Row, so long text can run under it.
                        Box(modifier = Modifier.fillMaxWidth()) {
                            Row(modifier = Modifier.padding(8.dp).align(Alignment.CenterStart), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                // The tile uses the same hue as the icon at 12% opacity, so one
                                // color argument sets both the wash and the glyph.
                                Surface(modifier = Modifier.size(44.dp), shape = RoundedCornerShape(10.dp), color = color.copy(alpha = 0.12f)) {
                                    Box(contentAlignment = Alignment.Center) {
                                        Icon(icon, contentDescription = null, tint = color)
                                    }
                                }
                                Spacer(modifier = Modifier.width(8.dp))
                                // weight(1f) gives this column whatever Row width is left after
                                // the 44dp tile and the 8dp spacer.
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                    Text(title, color = Color.Gray, fontSize = 8.sp, fontWeight = FontWeight.Black)
                                    // A blank suffix counts as no suffix. In the else branch
                                    // valueSuffix is smart-cast to non-null.
                                    if (valueSuffix.isNullOrBlank()) {
                                        Text(value, color = Color(0xFF1E293B), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                    } else {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(value, color = Color(0xFF1E293B), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                            Text("/", color = Color(0xFF6B7280), fontSize = 14.sp, modifier = Modifier.padding(start = 4.dp))
                                            // The suffix is lowercased and kept to one ellipsized
                                            // 8sp line; value "12" with suffix "GB" renders as "12
                                            // / gb".
                                            Text(valueSuffix.lowercase(), color = Color(0xFF6B7280), fontSize = 8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 4.dp))
                                        }
                                    }
                                    // A blank subtitle is skipped entirely, not drawn as an empty
                                    // line; sub is smart-cast to non-null here.
                                    if (!sub.isNullOrBlank()) {
                                        Text(sub, color = Color(0xFF6B7280), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                            if (actionIcon != null) {
                                // The context is read only when there is an action, and it is
                                // needed only for the toast.
                                val context = LocalContext.current
                                // Keying remember on onAction, actionIcon and context rebuilds the
                                // lambda whenever any of them changes, so a click never reaches an
                                // outdated callback or context.
                                val onClick: () -> Unit = remember(onAction, actionIcon, context) {
                                    {
                                        // The callback runs before the toast and outside the try,
                                        // so its exceptions still propagate. A null onAction still
                                        // allows the toast.
                                        onAction?.invoke()
                                        try {
                                            // The toast appears only when the icon equals
                                            // Icons.Rounded.Settings. Any exception thrown while
                                            // building or showing the toast is discarded.
                                            if (actionIcon == Icons.Rounded.Settings) {
                                                Toast.makeText(context, "Buka Pengaturan", Toast.LENGTH_SHORT).show()
                                            }
                                        } catch (_: Exception) { }
                                    }
                                }
                                // The 6dp padding is applied before size, so it insets the 36dp
                                // button from the card's top-end corner.
                                IconButton(onClick = onClick, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(36.dp)) {
                                    Icon(actionIcon, contentDescription = null, tint = actionTint)
                                }
                            }
                        }
}
