/*
 * Failure reasons for a Learnosity item detail; only Unknown exists.
 */
package com.zalratia.teacher.tei_grader

enum class LearnosityAssessmentItemDetailError {
    Unknown,
}
