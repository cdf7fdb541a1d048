/*
 * Binds one assessment row for one student. It takes the student's first score on the assessment
 * and resolves that score's scale level through the classroom. It then shows the score over the
 * total, the level's color and the level's short name. Taps on the row are forwarded to the
 * listener with the bound assessment, so bindAssessment must run before a tap does anything.
 */
package com.zalratia.teacher.main

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.CircleView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Student

/**
 * Assessment row holder for the Objective Rows on a Student DetailFragment.
 * It shows the color, score, title, and mastery level for the Student's Score
 * on that assessment.
 */
class StudentDetailAssessmentHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

    /**
     * Stays null until bindAssessment runs, so a tap on a row that has not been bound is ignored.
     */
    private var assessment: Assessment? = null
    private var classroom: Classroom? = null
    private var student: Student? = null
    private var rowListener: OnStudentDetailObjectiveRowClickInteraction? = null

    // region UI Elements
    private val colorView: CircleView = v.findViewById(R.id.objective_assessment_color_view)
    private val scoreTextView: TextView = v.findViewById(R.id.assessment_student_score_text_view)
    private val titleTextView: TextView = v.findViewById(R.id.assessment_title_text_view)
    private val masteryTextView: TextView = v.findViewById(R.id.assessment_mastery_text_view)
    // endregion

    init {
        v.setOnClickListener(this)
    }
    
    override fun onClick(v: View) {
        if (assessment != null && rowListener != null) {
            rowListener!!.onStudentDetailAssessmentClicked(assessment!!)
        }
    }

    fun bindAssessment(assessment: Assessment, classroom: Classroom,
                         student: Student, listener: OnStudentDetailObjectiveRowClickInteraction) {
        this.assessment = assessment
        this.classroom = classroom
        this.student = student
        this.rowListener = listener

        // When the student has several scores on the assessment, only the first one is shown; when
        // there are none, score is null and every fallback below is used.
        val scores = assessment.getScoresForStudent(student)
        val score = if (scores.isEmpty()) null else scores.first()
        val scaleLevel = score?.let {
            // The calculated level takes priority; the stored scaleLevelId is used only when
            // calculatedScaleLevelId is null.
            classroom.getScaleLevelForId(it.calculatedScaleLevelId ?: it.scaleLevelId)
        }

        scoreTextView.text =
                "${score?.value ?: 0}/${assessment.totalScore}"
        // Falls back to the grey "dddddd" when there is no score, no level or no color; a
        // malformed hex makes Color.parseColor throw IllegalArgumentException.
        colorView.circleColor = Color.parseColor("#${scaleLevel?.color?.hex ?: "dddddd"}")
        titleTextView.text = assessment.title
        // "NS" appears whenever no scale level was resolved, including when there is no score.
        masteryTextView.text = scaleLevel?.abbreviatedName ?: "NS"
        scoreTextView.visibility = if (score == null) View.INVISIBLE else View.VISIBLE
    }
}
