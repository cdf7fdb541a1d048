/*
 * Gson target whose "data" object holds a RawScoreAssessmentWrapper.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class CreateRawScoreAssessmentWrapper {
    @SerializedName("data")
    var wrapper: RawScoreAssessmentWrapper? = null
}
