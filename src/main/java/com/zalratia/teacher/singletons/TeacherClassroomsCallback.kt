/*
 * Receives classrooms plus a JSON string and the Call on success, or IOException and Call.
 */
package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.Classroom
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call

interface TeacherClassroomsCallback {
    fun onSuccess(classrooms: ArrayList<Classroom>, jsonString: String, call: Call)
    fun onFailure(e: IOException, call: Call)
}
