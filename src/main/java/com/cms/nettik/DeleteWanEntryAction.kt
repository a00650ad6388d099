/*
 * Click action that stores the WAN entry's index and label in deleteEntry, where observers of that
 * state can see it.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

internal class DeleteWanEntryAction(private val we: AcsDeviceScreen.WanEntry, private val deleteEntry: MutableState<Pair<Int,String>?>): () -> Unit {
    override fun invoke() { deleteEntry.value = Pair(we.index, we.label) }
}
