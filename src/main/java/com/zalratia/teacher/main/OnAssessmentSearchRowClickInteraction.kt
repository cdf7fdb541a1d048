/*
 * Callback used to report a tap on an assessment search result, passing its wrapper.
 */
package com.zalratia.teacher.main

import com.zalratia.teacher.models.AssessmentSearchWrapper

interface OnAssessmentSearchRowClickInteraction {
    fun onAssessmentClicked(assessment: AssessmentSearchWrapper)
}
