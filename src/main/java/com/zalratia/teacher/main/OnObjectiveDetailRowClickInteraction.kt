/*
 * Callback used to report a tap on an assessment in an objective's detail list.
 */
package com.zalratia.teacher.main

import com.zalratia.teacher.models.Assessment

interface OnObjectiveDetailRowClickInteraction {
    fun onAssessmentClicked(assessment: Assessment)
}
