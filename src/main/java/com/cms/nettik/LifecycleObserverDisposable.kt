/*
 * Lets a Compose effect remove a lifecycle observer from its owner when the effect is disposed.
 */
package com.cms.nettik

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) :
    DisposableEffectResult {

    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
