package com.zalratia.teacher.singletons

import java.io.IOException
import okhttp3.Call

/**
 * On success the raw JSON response is passed on; the caller parses what it needs from it.
 */
interface CreateRawScoreCallback {
    fun onSuccess(jsonString: String)
    /**
     * Failures always carry both values, unlike AnswerEditCallback's nullable ones.
     */
    fun onFailure(e: IOException, call: Call)
}
