package com.cms.nettik

// ============================================================
// Memicu muat-ulang daftar perangkat ACS di ViewModel
// ============================================================
internal fun runRefresh(viewModel: MikroTikViewModel) {
    // Not a suspend function, so it returns as soon as refreshAcsDevices returns.
    viewModel.refreshAcsDevices()
}
