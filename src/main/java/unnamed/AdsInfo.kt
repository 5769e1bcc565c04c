package unnamed

/** One configured ad slot from the app's ad settings; status 1 = enabled, type = AdPlacement.AdType.code. */
class AdsInfo {
    var id: Int = 0
    var status: Int = 0
    var type: Int = 0
    var adUnitId: String = ""
    var appId: String? = null
    var name: String? = null
    var weight: Int = 0

    override fun toString(): String =
        "AdsInfo(id=$id, status=$status, type=$type, adUnitId=$adUnitId, appId=$appId, name=$name, weight=$weight)"
}
