/*
 * Click action that stores the WAN entry's index and label in editEntry, where observers of that
 * state can see it.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

internal class EditWanEntryAction(private val we: AcsDeviceScreen.WanEntry, private val editEntry: MutableState<Pair<Int,String>?>): () -> Unit {
    override fun invoke() { editEntry.value = Pair(we.index, we.label) }
}
