/*
 * Gson target for a response whose "data" object holds a ClassroomWrapper.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class ClassroomResponse {
    @SerializedName("data")
    var wrapper: ClassroomWrapper? = null
}
