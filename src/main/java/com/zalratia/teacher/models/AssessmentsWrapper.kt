/*
 * Gson target pairing a list of assessments with StudentProgress entries read from
 * "score_progress", both starting empty.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class AssessmentsWrapper {
    @SerializedName("assessments") var assessments: ArrayList<Assessment> = ArrayList()
    @SerializedName("score_progress") var scoreProgresses: ArrayList<StudentProgress> = ArrayList()
}
