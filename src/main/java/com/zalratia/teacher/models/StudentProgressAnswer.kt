/*
 * Sealed serializable base for progress answers, with default score, response text and grading
 * flag.
 */
package com.zalratia.teacher.models

import kotlinx.serialization.Serializable

@Serializable
sealed class StudentProgressAnswer(
    open val score: Long? = null,
    open val responseString: String = "",
    open val needsGrading: Boolean = false
)
