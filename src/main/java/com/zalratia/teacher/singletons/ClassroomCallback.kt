package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.Classroom
import java.io.IOException
import okhttp3.Call

/**
 * On success the raw JSON string and the call are passed along with the parsed classroom.
 */
interface ClassroomCallback {
    /**
     * jsonString lets the caller keep or re-read the raw response beside the model.
     */
    fun onSuccess(classroom: Classroom, jsonString: String, call: Call)
    fun onFailure(e: IOException, call: Call)
}
