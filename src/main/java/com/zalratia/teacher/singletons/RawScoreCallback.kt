/*
 * Receives a Score on success, or the failing IOException and Call.
 */
package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.Score
import java.io.IOException
import okhttp3.Call

interface RawScoreCallback {
    fun onSuccess(score: Score)
    fun onFailure(e: IOException, call: Call)
}
