package unnamed

import android.content.Context
import com.tencent.mmkv.MMKV
import unnamed.AdPlacement.AdCachePosition
import unnamed.AdPlacement.AdPosition
import unnamed.AdPlacement.AdType

/** Starts native ad loads into a cache position (NativeAdWrapper does the load). */
class NativeAdLoader private constructor() {

    companion object {
        private val instance = NativeAdLoader()

        fun getInstance(): NativeAdLoader = instance
    }

    /**
     * Loads a native ad for [position] into [cacheKey] with that cache's ad unit id, unless the cache
     * already holds one that is loading or ready and not expired. [connected] = loaded while the VPN
     * is connected.
     */
    fun load(context: Context, position: AdPosition, cacheKey: AdCachePosition, type: AdType, connected: Boolean) {
        val cached = AdCacheManager.get(cacheKey)?.nativeAd
        if (cached != null && !cached.isExpired() && (cached.isLoading || cached.isReady())) {
            return
        }
        val node = MMKV.mmkvWithID("connection_data")
        val holder = NativeAdHolder(
            cacheKey.adUnitId(), position, cacheKey, connected,
            node.decodeString("serverIp", "") ?: "",
            node.decodeString("nodeIcon", "NULL"),
            node.decodeString("nodeName", "") ?: "",
        )
        NativeAdWrapper(holder).load(context)
    }
}
