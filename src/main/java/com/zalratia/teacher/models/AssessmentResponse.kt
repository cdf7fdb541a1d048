/*
 * Gson target for a response whose "data" object holds an AssessmentWrapper.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class AssessmentResponse {
    @SerializedName("data")
    var wrapper: AssessmentWrapper? = null
}
