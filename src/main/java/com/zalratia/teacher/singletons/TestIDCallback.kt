/*
 * Receives a Gradable, JSON string and Call on success, or IOException and Call.
 */
package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.Gradable
import java.io.IOException
import okhttp3.Call

interface TestIDCallback {
    fun onSuccess(testIDGradable: Gradable, jsonString: String, call: Call)
    fun onFailure(e: IOException, call: Call)
}
