/*
 * Lays out one student's score report as a single flat list: a "STANDARDS" header, one row per
 * objective, an "ANSWERS" header, and then one cell per assessment item. View types 0, 1 and 2
 * pick the header, objective and item holders. onBindViewHolder turns each adapter position back
 * into an index into the gradable's lists. The update methods swap in a new student, or a new
 * student and gradable, and redraw every row.
 */
package com.zalratia.teacher.grader

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.utilities.inflate

class ScoreReportAdapter (private var gradable: Gradable, private var student: Student)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Any view type other than 0 or 1 gets the item cell layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            0 -> {
                ScoreReportHeaderHolder(parent.inflate(R.layout.score_report_header, false))
            }
            1 -> {
                ScoreReportObjectiveHolder(parent.inflate(R.layout.score_report_objective_row, false))
            }
            else -> {
                ScoreReportItemHolder(parent.inflate(R.layout.score_report_item_score_cell, false))
            }
        }
    }

    // Header rows sit before the objectives and before the answers
    override fun getItemViewType(position: Int) = when {
        // With 3 objectives, positions 0 and 4 are headers, positions 1 to 3 are objectives, and
        // positions 5 and up are answer cells.
        position == 0 || position == gradable.allObjectives.count() + 1 -> 0
        position <= gradable.allObjectives.count() -> 1
        else -> 2
    }

    override fun getItemCount(): Int {
        // The 2 counts the two header rows, so 3 objectives and 5 items give 10 rows.
        return 2 + gradable.allObjectives.count() + gradable.allAssessmentItems.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Objective rows index both allObjectives and assessments with position - 1, so
        // assessments needs at least as many entries as there are objectives.
        if (holder.itemViewType == 0) {
            (holder as ScoreReportHeaderHolder).setText(if (position == 0) "STANDARDS"
                else "ANSWERS")
        } else if (holder.itemViewType == 1) {
            (holder as ScoreReportObjectiveHolder).bindObjectiveInfo(gradable.allObjectives[position - 1], student, gradable.assessments[position - 1], gradable)
        } else if (holder.itemViewType == 2) {
            // Subtracting the objective count plus 2 skips both headers, so with 3 objectives
            // position 5 maps to item 0.
            val assessmentItem = gradable.allAssessmentItems[position - gradable.allObjectives.count() - 2]
            (holder as ScoreReportItemHolder).bindScoringItems(assessmentItem, position - gradable.allObjectives.count() - 2, gradable, student)
        }
    }

    /**
     * Each row depends on the student, so the whole list is redrawn instead of diffing rows.
     */
    fun update(student: Student) {
        this.student = student
        notifyDataSetChanged()
    }

    fun update(student: Student, gradable: Gradable) {
        this.gradable = gradable
        this.student = student
        notifyDataSetChanged()
    }
}
