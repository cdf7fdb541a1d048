/*
 * Adapts one Assessment to the AssessmentSearchWrapper contract so it can be listed as a search
 * row. Each method reads straight from the assessment or its attached classroom, and substitutes
 * placeholder text or an empty string when a value it needs is null.
 */
package com.zalratia.teacher.models

import java.util.Date

class AssessmentSearchItem(val assessment: Assessment): AssessmentSearchWrapper() {

    // Row Title is the assessment title
    override fun rowTitle(): String {
        return if(assessment.title != null) assessment.title!! else "[No Title]"
    }

    // Tracker Title is the tracker title - assessment.classroom.name
    override fun trackerTitle(): String {
        return if(assessment.classroom?.name != null) assessment.classroom!!.name!! else "[No Tracker Title]"
    }

    // Objective is the assessment.objective.name (which we get from classroom.getObjectiveWithID)
    override fun objectivesString(): String {
        if(assessment.classroom != null) {
            // Returns "" both when no classroom is attached and when the lookup yields null or an
            // objective without a name.
            val objective = assessment.classroom!!.getObjectiveWithID(assessment.objectiveId)
            return if(objective != null && objective.name != null) objective.name!! else ""
        }
        return ""
    }

    override fun hasStartedGrading(): Boolean {
        // Grading counts as started exactly when a givenOn date exists, so this agrees with
        // givenOn() below.
        return assessment.givenOn != null
    }

    override fun givenOn(): Date? {
        return assessment.givenOn
    }

    override fun accessHash(): String {
        return assessment.defaultAccessHash ?: ""
    }

    override fun isBenchmark(): Boolean {
        return false
    }
}
