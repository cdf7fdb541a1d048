/*
 * Holds the Assessment that Gson reads from the create_raw_score_assessment key, or null when that
 * key is absent.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class RawScoreAssessmentWrapper {

    @SerializedName("create_raw_score_assessment")
    var assessment: Assessment? = null
}
