package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.Teacher
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

/**
 * Callback interface for the result of a login attempt
 */
interface LoginCallback {
    /**
     * On success the raw response and call are passed along with the parsed teacher.
     */
    fun onSuccess(loggedInTeacher: Teacher, response: Response, call: Call)
    /**
     * Failures arrive as IOException, together with the call that failed.
     */
    fun onFailure(e: IOException, call: Call)
}
