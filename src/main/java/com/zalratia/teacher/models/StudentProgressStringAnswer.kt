/*
 * Answer built from a raw string: quotes are removed, True/False become T/F, and null shows as
 * empty text.
 */
package com.zalratia.teacher.models

import kotlinx.serialization.Serializable

@Serializable
data class StudentProgressStringAnswer(
    val answerString: String?
) : StudentProgressAnswer() {
    override val responseString: String
        get() = answerString?.replace("\"", "")?.replace("True", "T")
                    ?.replace("False", "F") ?: ""
    /**
     * Only an empty string needs grading, not null.
     */
    override val needsGrading: Boolean
        get() = answerString == ""
}
