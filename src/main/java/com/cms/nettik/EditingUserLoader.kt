/*
 * Invoking launches a coroutine that fetches the user's password by id and hands setEditingUser a
 * copy carrying it.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A blank password or any exception passes the original user unchanged instead.
 */
class EditingUserLoader(
    private val scope: CoroutineScope,
    private val viewModel: MikroTikViewModel,
    private val user: HotspotUser,
    private val editingUser: MutableState<HotspotUser?>,
) : () -> Unit { override fun invoke() { scope.launch { try { val pw = viewModel.fetchHotspotUserPassword(user.id); setEditingUser(editingUser, if (pw.isNotBlank()) user.copy(password = pw) else user) } catch (e: Exception) { setEditingUser(editingUser, user) } } } }
