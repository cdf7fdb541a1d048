/*
 * Enumerates the kinds of assessment the models distinguish, including an Unknown member.
 */
package com.zalratia.teacher.models

enum class AssessmentType {
    DocumentNone,
    DocumentRubric,
    DocumentOpenAnswer,
    DocumentBubbleSheet,
    TEIQTI,
    TEILearnosity,
    RawScore,
    Unknown
}
