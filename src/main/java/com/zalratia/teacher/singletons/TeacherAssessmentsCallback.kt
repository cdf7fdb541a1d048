/*
 * Receives a list of Assessment objects on success, or the failing IOException and Call.
 */
package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.Assessment
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call

interface TeacherAssessmentsCallback {
    fun onSuccess(assessments: ArrayList<Assessment>)
    fun onFailure(e: IOException, call: Call)
}
