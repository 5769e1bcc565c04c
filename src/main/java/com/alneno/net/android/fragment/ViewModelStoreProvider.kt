/*
 * Gets the ViewModelStore lazily, asking the owner producer again on each invoke rather than
 * caching the owner.
 */
package com.alneno.net.android.fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerProducer().viewModelStore
}
