/*
 * Confirm button for deleting a WAN entry. A click first checks the TR-069 confirmation flag. It
 * then runs work in topScope: it takes the connection type from currentParams, calls
 * viewModel.deleteWanConfig, shows a toast with the result and calls viewModel.fetchAcsDeviceRaw
 * for the same id. Every input comes in through the constructor, and invoke has to run inside a
 * composition.
 */
package com.cms.nettik

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirm button of the delete dialog
class AcsDeviceScreenDeleteButton(
    private val isTR069: Boolean,
    private val ctx: Context,
    private val topScope: CoroutineScope,
    private val currentParams: Map<String, String>,
    private val viewModel: MikroTikViewModel,
    private val id: String,
    private val idx: Int,
    private val connName: String,
    private val serviceList: String,
    private val confirmTr069: MutableState<Boolean>,
    private val deleteEntry: MutableState<Pair<Int, String>?>
) {
    @Composable
    operator fun invoke() {
        // The click lambda is rebuilt only when one of these keys changes. confirmTr069 and
        // deleteEntry are state holders read inside the lambda at click time, so their current
        // values are used without being keys.
        val onClick: () -> Unit = remember(
            isTR069,
            ctx,
            topScope,
            currentParams,
            viewModel,
            id,
            idx,
            connName,
            serviceList
        ) {
            {
                // Non-TR-069 entries skip the confirmation check. A TR-069 entry that is not
                // confirmed only gets a toast, and nothing is sent.
                if (isTR069 && !isTr069Confirmed(confirmTr069)) {
                    Toast.makeText(
                                    ctx,
                                    "TR-069 connection deletion requires confirmation.",
                                    Toast.LENGTH_SHORT
                            )
                            .show()
                } else {
                    // null goes to setDeleteEntry before the coroutine starts, so this step runs
                    // even if the request later fails.
                    setDeleteEntry(deleteEntry, null)
                    topScope.launch {
                        try {
                            // PPP only when the current connection type mentions it, IP otherwise
                            val entryMap = currentParams.entries.firstOrNull { k -> k.key.endsWith(".ConnectionType") }
                            // Only the first key ending in .ConnectionType counts. For example,
                            // "PPPoE_Routed" lowercases to "pppoe_routed", contains "ppp" and
                            // gives "ppp", while "IP_Routed" or a missing key gives "ip".
                            val connTypeLocal = entryMap?.value?.lowercase()?.let { value ->
                                if (value.contains("ppp")) "ppp" else "ip"
                            } ?: "ip"

                            // The confirmation flag is read again here and passed along even for
                            // non-TR-069 entries. The returned pair gives the success flag and a
                            // response that is shown on failure.
                            val (ok, resp) = viewModel.deleteWanConfig(
                                id,
                                idx,
                                connTypeLocal,
                                connName,
                                serviceList,
                                isTr069Confirmed(confirmTr069)
                            )
                            if (ok) Toast.makeText(ctx, "Delete request submitted", Toast.LENGTH_SHORT).show()
                            else Toast.makeText(ctx, "Delete failed: $resp", Toast.LENGTH_SHORT).show()
                            // Reload errors are swallowed so that a delete that already showed its
                            // result toast is not followed by an "Error:" toast.
                            try {
                                viewModel.fetchAcsDeviceRaw(id)
                            } catch (_: Exception) {}
                        } catch (e: Exception) {
                            // Any exception from the steps above ends in a toast. Showing the
                            // toast is itself guarded, so an exception there is not rethrown from
                            // the coroutine.
                            try {
                                Toast.makeText(
                                                ctx,
                                                "Error: ${e.message}",
                                                Toast.LENGTH_SHORT
                                        )
                                        .show()
                            } catch (_: Exception) {}
                        }
                    }
                }
            }
        }
        TextButton(
                onClick = onClick,
                content = { Text("Delete") }
        )
    }
}
