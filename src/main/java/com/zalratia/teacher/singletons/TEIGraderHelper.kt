package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.GradingState
import com.zalratia.teacher.models.ItemScore
import com.zalratia.teacher.models.ItemScoreAnswerChange
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.models.StudentProgressAnswer
import com.zalratia.teacher.utilities.rubyToJson
import java.io.IOException
import okhttp3.Call

/**
 * Helper for grading and saving TEI questions
 */
object TEIGraderHelper {

    // Mapping of assessment item id to new answer change
    var answerChanges = mutableMapOf<String, ItemScoreAnswerChange>()

    /**
     * Get the existing item score for the assessment item and student
     * @param student - student to get score for
     * @param assessmentItem - assessment item to get score for
     * @return existing item score, if there is one
     */
    fun getItemScoreFor(student: Student?, assessmentItem: AssessmentItem, gradable: Gradable): ItemScore? {
        // A null student has no scores, so the lookup is skipped.
        if (student == null) return null
        val itemScores = gradable.getItemScoresForStudent(student)
        return itemScores.firstOrNull {
            val assessmentItemId = it.assessmentItemId
            // Item ids are strings here and are compared as Long; a non-numeric id makes toLong
            // throw.
            val itemId = assessmentItem.id.toLong()
            assessmentItemId != null && assessmentItemId == itemId
        }
    }

    /**
     * Get string for saving the answers for this assessment session.
     * Previous answers are re-added in order to update the whole assessment
     * @param gradable - gradable object for retrieving assessment loaded
     * @return string to save answers with
     */
    fun getAnswersStringFor(gradable: Gradable, student: Student, changeAnswers: Map<String, ItemScoreAnswerChange>): String {
        // Builds a JSON array by hand with one entry per assessment item in numeric order, so
        // positions follow item order.
        var answersString = "["
        for (assessmentItem in gradable.getAllAssessmentItems(AssessmentItemsSortState.NumericOrder)) {
            // Get any new selected answers (new changes mapping is a mapping of AssessmentItemIdString -> ItemScoreAnswerChange)
            // If any were found, add them. if not, fill in answers that already exist
            var answerAdded = false
            // Sources are tried in priority order: unsaved change, then progress answer, then
            // saved item score, then a blank default.
            val newResponse = changeAnswers[assessmentItem.id]
            if (newResponse != null) {
                // Had changed an answer before saving
                answersString += newResponse.answerChangeObjectString.rubyToJson()
                answerAdded = true
            }
            if (!answerAdded) {
                val progressAnswer = gradable.getStudentProgressAnswer(student, assessmentItem)
                if (progressAnswer != null) {
                    // A missing score is written as the JSON literal null, not 0.
                    answersString += "{\"RESPONSE\": ${progressAnswer.responseString}, \"SCORE\":${progressAnswer.score ?: "null"}, \"ASSESSMENT_ITEM_ID\": ${assessmentItem.id}}"
                    answerAdded = true
                }
            }
            if (!answerAdded) {
                // Re-add existing answers so they are not overwritten
                val itemScore = gradable.getItemScore(student, assessmentItem)
                if (itemScore != null) {
                    answersString += itemScore.answer.rubyToJson()
                    answerAdded = true
                }
            }
            if (!answerAdded) {
                // Only gets here if there was never an answer or score given
                // Rubric questions are a different style of json than other question types. Put it right when it wasn't answered yet.
                if (assessmentItem.teiOptions!!.isRubric) {
                    answersString += "\"\""
                } else {
                    answersString += "{\"RESPONSE\" : null, \"SCORE\" : 0}"
                }

            }
            // Every entry gets a trailing comma, which the final step removes.
            answersString += ","
        }

        // removeSuffix removes the last comma; with no items the result is "[]".
        return answersString.removeSuffix(",") + "]"
    }


    /**
     * Update an assessment's answers for this assessment session
     * @param answersString - the string to send as the answers
     * @param answerEditCallback - callback to use for response after saving answers
     */
    fun saveAnswers(gradable: Gradable, answersString: String, student: Student, answerEditCallback: AnswerEditCallback?) {


        // Fail if the gradable has no assessment
        gradable.assessments.firstOrNull() ?: run {
            // Both arguments are null when the gradable has no assessments, so callers must handle
            // null error and call.
            answerEditCallback?.onFailure(null, null)
            return
        }

        // The wrapper only forwards the results, and the caller may pass a null callback.
        APIClient.updateAnswers(gradable, student, answersString, object : AnswerEditCallback {
            override fun onSuccess(updatedGradable: Gradable) {
                answerEditCallback?.onSuccess(updatedGradable)
            }

            override fun onFailure(e: IOException?, call: Call?) {
                answerEditCallback?.onFailure(e, call)
            }
        })
    }

    /**
     * Get the ItemGradingState for this student using the gradable method
     * @param student - student to get grading state for
     * @param assessmentItem - item get grading state for
     * @return the item's grading state for that student
     */
    fun getItemGradingState(gradable: Gradable, student: Student, assessmentItem: AssessmentItem): GradingState {
        return gradable.getItemGradingState(student, assessmentItem)
    }

    /**
     * Get a string of the saved response for this student's assessment item
     * @param student - student to get item score for
     * @param assessmentItem - assessment item to get response string for
     * @return existing response string if one exists, null if not
     */
    fun getExistingAnswerFor(gradable: Gradable, student: Student, assessmentItem: AssessmentItem): String? {
        // Unsaved changes in answerChanges take precedence over stored answers.
        val newResponse = answerChanges[assessmentItem.id]
        if (newResponse != null && newResponse.responseString != null) {
            return newResponse.responseString
        }

        // With no progress answer, this falls back to the saved item score's response, which may
        // also be null.
        val progressAnswer = gradable.getStudentProgressAnswer(student, assessmentItem) ?: return gradable.getItemScore(student, assessmentItem)?.responseString

        return progressAnswer.responseString
    }

    /**
     * Get a string of the saved score for this student's assessment item
     * @param student - student to get item score for
     * @param assessmentItem - assessment item to get score string for
     * @return existing score for assessment item if one exists, null if not
     */
    fun getExistingScoreFor(gradable: Gradable, student: Student, assessmentItem: AssessmentItem) : Int? {
        // An unsaved score change wins; a change that only has a response falls through to stored
        // data.
        val newResponse = answerChanges[assessmentItem.id]
        if (newResponse != null && newResponse.score != null) {
            return newResponse.score?.toInt()
        }

        // Unlike getExistingAnswerFor, the saved item score is checked before the progress answer
        // here.
        val itemScore = gradable.getItemScore(student, assessmentItem)
        if (itemScore == null) {
            // The progress-answer score is converted with toInt, which drops any fraction.
            return gradable.getStudentProgressAnswer(student, assessmentItem)?.score?.toInt()
        }

        return itemScore.points
    }

}
