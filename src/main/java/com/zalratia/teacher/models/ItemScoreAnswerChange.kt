package com.zalratia.teacher.models

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * One unsaved answer of a TEI item. It is saved as an entry of the save_answers array:
 * {"RESPONSE": <response JSON>, "SCORE": <score or null>, "ASSESSMENT_ITEM_ID": <item id>}.
 */
class ItemScoreAnswerChange {

    val assessmentItem: AssessmentItem

    // The response as JSON text, or null when there is none
    val responseString: String?

    var score: Int? = null

    /**
     * From the answer JSON of a QTI or Learnosity page. Its "RESPONSE" is the response (the whole
     * object when there is no such key). A rubric score added as "MAXSCORE" wins over "SCORE".
     */
    constructor(jsonObject: JsonObject, assessmentItem: AssessmentItem) {
        this.assessmentItem = assessmentItem
        // Falls back to the whole object when there is no RESPONSE key.
        this.responseString = (jsonObject["RESPONSE"] ?: jsonObject).toString()
        this.score = scoreIn(jsonObject, "MAXSCORE") ?: scoreIn(jsonObject, "SCORE")
    }

    constructor(responseString: String?, score: Int, assessmentItem: AssessmentItem) {
        this.assessmentItem = assessmentItem
        this.responseString = responseString
        this.score = score
    }

    private fun scoreIn(jsonObject: JsonObject, key: String): Int? =
        try { jsonObject[key]?.jsonPrimitive?.intOrNull } catch (e: IllegalArgumentException) { null }

    // Built on every read so a later score change is saved
    val answerChangeObjectString: String
        get() = "{\"RESPONSE\": ${responseString ?: "null"}, \"SCORE\": ${score ?: "null"}, \"ASSESSMENT_ITEM_ID\": ${assessmentItem.id}}"
}
