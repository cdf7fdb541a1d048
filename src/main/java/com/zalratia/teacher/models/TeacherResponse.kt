/*
 * Gson envelope whose data key holds the wrapper around the teacher.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class TeacherResponse {
    @SerializedName("data") var data: TeacherWrapper? = null
}
