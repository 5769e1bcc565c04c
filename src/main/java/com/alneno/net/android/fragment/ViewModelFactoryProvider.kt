/*
 * Supplies a ViewModel factory lazily, calling the owner producer on every invoke.
 */
package com.alneno.net.android.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelFactoryProvider(
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    /**
     * An owner with a default factory supplies it; a plain ViewModelStoreOwner gives null, so the
     * fragment's own default factory is used.
     */
    override fun invoke(): ViewModelProvider.Factory = ownerProducer()
        .let { if (it is HasDefaultViewModelProviderFactory) it.defaultViewModelProviderFactory else null }
        ?: fragment.defaultViewModelProviderFactory
}
