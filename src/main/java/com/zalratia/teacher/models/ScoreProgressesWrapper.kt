/*
 * The Gson target whose "data" key holds an AssessmentsWrapper, or null when absent.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class ScoreProgressesWrapper {
    @SerializedName("data")
    var assessmentsWrapper: AssessmentsWrapper? = null
}
