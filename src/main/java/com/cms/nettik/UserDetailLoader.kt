/*
 * Invoking launches a coroutine that fetches the user's password by id and hands setUserDetail a
 * copy carrying it.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A blank password or any exception passes the original user unchanged instead.
 */
class UserDetailLoader(
    private val scope: CoroutineScope,
    private val viewModel: MikroTikViewModel,
    private val user: HotspotUser,
    private val userDetail: MutableState<Any?>,
) : () -> Unit { override fun invoke() { scope.launch { try { val pw = viewModel.fetchHotspotUserPassword(user.id); setUserDetail(userDetail, if (pw.isNotBlank()) user.copy(password = pw) else user) } catch (e: Exception) { setUserDetail(userDetail, user) } } } }
