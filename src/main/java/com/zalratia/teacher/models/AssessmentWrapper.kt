/*
 * Gson target holding one assessment plus a list of all assessments, which starts empty.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class AssessmentWrapper {
    @SerializedName("assessment") var assessment: Assessment? = null
    @SerializedName("all_assessments") var allAssessments: ArrayList<Assessment> = ArrayList()
}
