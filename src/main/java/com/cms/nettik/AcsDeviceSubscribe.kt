/*
 * Suspending pass-through that subscribes the device with the given id through the view model.
 */
package com.cms.nettik

internal suspend fun subscribeAcsDevice(viewModel: MikroTikViewModel, id: String) {
    viewModel.subscribeDevice(id)
}
