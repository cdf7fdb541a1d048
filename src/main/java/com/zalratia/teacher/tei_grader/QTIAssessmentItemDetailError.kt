/*
 * Failure reasons for a QTI item detail: missing options or XML.
 */
package com.zalratia.teacher.tei_grader

enum class QTIAssessmentItemDetailError {
    NoQTIOptions,
    NoQtiXmlString
}
