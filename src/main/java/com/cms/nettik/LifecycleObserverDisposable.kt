package com.cms.nettik

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(lifecycleOwner: LifecycleOwner, observer: LifecycleEventObserver) :
    DisposableEffectResult {
    private val lifecycleOwner = lifecycleOwner
    private val observer = observer

    /**
     * When the effect is disposed, the exact observer is removed from the same owner, so it
     * receives no further lifecycle events.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
