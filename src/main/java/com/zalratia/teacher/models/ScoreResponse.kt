/*
 * The outer Gson envelope, whose "data" key maps to a ScoreWrapper, or null when absent.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class ScoreResponse {
    @SerializedName("data")
    var wrapper: ScoreWrapper? = null
}
