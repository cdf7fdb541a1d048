package com.zalratia.teacher.singletons

import java.io.IOException
import okhttp3.Call

/**
 * Result of the downtime check: the server is down (with the text telling when it is expected
 * back), it is up, or it could not be reached.
 */
interface DowntimeCallback {
    /**
     * expectedUptime is the server's text as given, e.g. "Back at 6 PM", not a parsed time.
     */
    fun onDowntimeFound(expectedUptime: String)
    fun onDowntimeNotFound()
    fun onFailure(e: IOException, call: Call)
}
