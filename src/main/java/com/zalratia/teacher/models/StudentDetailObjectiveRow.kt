/*
 * Wraps one student, objective, its assessments and the classroom, and turns the student's current
 * score on the objective into mastery colour, label and level id by looking the score and its
 * scale level up in the classroom; it also orders the assessments by the student's scores.
 */
package com.zalratia.teacher.models

import android.graphics.Color
import java.util.Date

class StudentDetailObjectiveRow(
    val student: Student,
    val objective: Objective,
    val assessments: List<Assessment>,
    val classroom: Classroom
) {
    /**
     * Takes the first score flagged current; with no score the level lookup uses id 0, and with no
     * level the fixed hex "dddddd" is used.
     */
    fun masteryColor(): Int {
             val currentScore =
                classroom.getScoresForStudentForObjective(student, objective).filter {
                    it.current == true
                }.firstOrNull()
            val scaleLevel =
                classroom.getScaleLevelForId(currentScore?.calculatedScaleLevelId ?: 0)

            // Color.parseColor throws IllegalArgumentException if the level's hex is not a valid
            // colour.
            return Color.parseColor("#" + (scaleLevel?.color?.hex ?: "dddddd"))
        }
    fun masteryString(): String {
            val currentScore =
                classroom.getScoresForStudentForObjective(student, objective).filter {
                    it.current == true
                }.firstOrNull()
            val scaleLevel =
                classroom.getScaleLevelForId(currentScore?.calculatedScaleLevelId ?: 0)

            // Gives "NS" when there is no current score or no matching level.
            return scaleLevel?.abbreviatedName ?: "NS"
        }
    fun masteryValue(): Int? {
            val currentScore =
                classroom.getScoresForStudentForObjective(student, objective).filter {
                    it.current == true
                }.firstOrNull()
            // Returns the level id itself, not a looked-up level, and null when no current score
            // exists.
            return currentScore?.calculatedScaleLevelId?.toInt()
        }

    fun sortedAssessments(): List<Assessment> {
        return assessments.sortedWith { a1: Assessment, a2: Assessment ->
            val a1Scores = classroom.getScoresForStudentForAssessment(student, a1)
            val a2Scores = classroom.getScoresForStudentForAssessment(student, a2)

            // Assessments with more scores first, then most recently given, then by title
            var result = a2Scores.size.compareTo(a1Scores.size)
            if (result == 0) {
                // A missing givenOn counts as the latest possible date, so in this descending
                // order an undated assessment comes before any dated one.
                result = (a2.givenOn ?: Date(Long.MAX_VALUE)).compareTo(a1.givenOn ?: Date(Long.MAX_VALUE))
            }
            if (result == 0) {
                // Titles ascend, and a null title counts as empty, so it sorts first.
                result = (a1.title ?: "").compareTo(a2.title ?: "")
            }
            result
        }
    }
}
