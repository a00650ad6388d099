/*
 * Invoking requests the opposite of the disabled flag captured at construction.
 */
package com.cms.nettik

class UserDisableToggle(
    private val viewModel: MikroTikViewModel,
    private val user: HotspotUser,
) : () -> Unit { override fun invoke() { viewModel.setHotspotUserDisabled(user.id, !user.disabled) } }
