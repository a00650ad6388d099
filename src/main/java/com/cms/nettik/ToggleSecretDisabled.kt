package com.cms.nettik

/**
 * Requests the inverse of the disabled flag captured at construction, so repeated calls send the
 * same value.
 */
internal class ToggleSecretDisabled(
    private val viewModel: MikroTikViewModel,
    private val s: PPPoEUser,
) : () -> Unit {
    override fun invoke() {
        viewModel.setPppSecretDisabled(s.id, !s.disabled)
    }

}
