/*
 * Holds the owner and observer pair so Compose can detach exactly that observer instance when the
 * effect leaves composition or its keys change.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the home screen's lifecycle observer when the effect is disposed. */
class EmpireLifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
