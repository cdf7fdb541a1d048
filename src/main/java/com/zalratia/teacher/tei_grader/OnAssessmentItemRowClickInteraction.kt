/*
 * Receives the bound item when an assessment-item row is tapped.
 */
package com.zalratia.teacher.tei_grader

import com.zalratia.teacher.models.AssessmentItem

interface OnAssessmentItemRowClickInteraction {

    fun onAssessmentItemSelected(assessmentItem: AssessmentItem)
}
