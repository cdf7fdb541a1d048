/*
 * Maps the teacher key to a Teacher, left null when absent.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class TeacherWrapper {
    @SerializedName("teacher") var teacher: Teacher? = null
}
