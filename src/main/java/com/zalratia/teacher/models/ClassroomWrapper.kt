/*
 * Gson target holding one classroom plus a list of all classrooms, which starts empty.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class ClassroomWrapper {
    @SerializedName("classroom")
    var classroom: Classroom? = null

    @SerializedName("all_classrooms")
    var allClassrooms: ArrayList<Classroom> = ArrayList()
}
