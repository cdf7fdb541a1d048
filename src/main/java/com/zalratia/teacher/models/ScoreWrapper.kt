/*
 * A Gson envelope that maps the "score_raw_score" key to a Score, or null when missing.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class ScoreWrapper {
    @SerializedName("score_raw_score")
    var score: Score? = null
}
