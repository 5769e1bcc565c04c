package unnamed

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

/** Plain string GET/POST to the backend; callers override headers and body as they need. */
open class ServerListRequest(
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?
) : StringRequest(method, url, listener, errorListener)
