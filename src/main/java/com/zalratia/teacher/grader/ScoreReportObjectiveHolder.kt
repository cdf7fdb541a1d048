/*
 * Shows one objective's row in a score report. The holder looks up its name text, score text and
 * mastery circle once, when it is created. bindObjectiveInfo then fills them from the gradable's
 * score, total possible score and mastery color for the given student and assessment. The four
 * bound objects are kept in fields, so the holder holds on to what it last showed.
 */
package com.zalratia.teacher.grader

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.CircleView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Objective
import com.zalratia.teacher.models.Student

class ScoreReportObjectiveHolder(v: View)
    :
        RecyclerView.ViewHolder(v) {

    private val objectiveNameTextView = v.findViewById<TextView>(R.id.score_report_objective_name_text_view)
    private val objectiveScoreTextView = v.findViewById<TextView>(R.id.score_report_objective_score_text_view)
    private val objectiveMasteryColorView = v.findViewById<CircleView>(R.id.score_report_objective_mastery_color_view)


    private var objective: Objective? = null
    private var assessment: Assessment? = null
    private var student: Student? = null
    private var gradable: Gradable? = null

    fun bindObjectiveInfo(objective: Objective, student: Student, assessment: Assessment, gradable: Gradable) {
        this.objective = objective
        this.assessment = assessment
        this.student = student
        this.gradable = gradable

        val score = gradable.getScoreForStudentForAssessment(student, assessment)
        objectiveNameTextView.text = objective.name.toString()
        // When the score is null, this text reads "null/" followed by the total; the visibility
        // step below hides the score view in that case.
        objectiveScoreTextView.text = "${score?.value}/${gradable.totalPossibleScoreForAssessment(assessment)}"
        objectiveMasteryColorView.setCircleColor(gradable.masteryColorForStudentFromAssessment(student, assessment))
        // INVISIBLE rather than GONE keeps the score view's space in the row layout even when the
        // student has no score.
        objectiveScoreTextView.visibility = if (score == null) View.INVISIBLE else View.VISIBLE
    }
}
