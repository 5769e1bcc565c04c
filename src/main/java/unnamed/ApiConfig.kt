package unnamed

/**
 * Backend settings. baseUrl is the one setting for the backend; the local stand-in server
 * (stubs/backend/BackendServer.java) listens on port 8080 by default.
 */
object ApiConfig {

    @JvmField
    var baseUrl = "http://127.0.0.1:8080"

    // Base of the geo-IP lookup ("/geoip/<ip>"); the stand-in server answers it as well.
    @JvmField
    var geoIpUrl = "http://127.0.0.1:8080"

    // The app's id at the backend, sent as applianceId / mobileId / mobilephoneNum.
    @JvmField
    var applianceId = "com.alneno.net.android"

    val appId: String
        get() = applianceId

    // Key the device key is encrypted with for the access-token request.
    @JvmField
    var secretKey = "local-backend-secret"

    // Whether the install info still has to be uploaded; true until an upload succeeds.
    @JvmField
    var uploadFlag = true
}
