package unnamed

import java.util.concurrent.ConcurrentHashMap

/** Backing store of the ad cache (AdsApplication.adCache). */
class AdCacheMap<K : Any, V : Any> : ConcurrentHashMap<K, V>()
