/*
 * Invoking it passes the captured active user and detail state to setUserDetail.
 */
package com.cms.nettik

import androidx.compose.runtime.MutableState

class ActiveUserDetail(
    private val activeUser: ActiveUser,
    private val userDetail: MutableState<Any?>,
) : () -> Unit { override fun invoke() { setUserDetail(userDetail, activeUser) } }
