/*
 * Callbacks for a student's objective rows. A tap on an objective row passes both the row model
 * and its view holder, while a tap on an assessment passes only the assessment.
 */
package com.zalratia.teacher.main

import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.StudentDetailObjectiveRow

interface OnStudentDetailObjectiveRowClickInteraction {
    fun onStudentDetailObjectiveClicked(objectiveRow: StudentDetailObjectiveRow,
                                        rowHolder: StudentDetailObjectiveRowHolder)
    fun onStudentDetailAssessmentClicked(assessment: Assessment)
}
