package com.zalratia.teacher.main

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.utilities.inflate

/**
 * The adapter for displaying [Assessment]s under each [Objective] expanded row
 * in the [StudentDetailFragment] for a given [Student].
 *
 * @param sortedAssessments The [Assessment]s for this [Objective] to display.
 * @param classroom The [Classroom] this data is from.
 * @param student The [Student] this data is from.
 * @param listener The listener to notify when events occur.
 */
class StudentDetailObjectiveAssessmentsAdapter(
    private var sortedAssessments: List<Assessment>,
    private val classroom: Classroom,
    private val student: Student,
    private val listener: OnStudentDetailObjectiveRowClickInteraction
) : RecyclerView.Adapter<StudentDetailAssessmentHolder>() {

    /**
     * Inflates a StudentDetailAssessmentHolder and returns it.
     *
     * @param parent The parent ViewGroup.
     * @param viewType The type of view to create.
     *
     * @return The created ViewHolder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StudentDetailAssessmentHolder {
        // Passing false leaves attaching to the parent to the RecyclerView.
        val inflatedView = parent.inflate(R.layout.student_detail_assessment_cell, false)
        return StudentDetailAssessmentHolder(inflatedView)
    }

    /**
     * Gets the count of items in this adapter.
     */
    override fun getItemCount(): Int = sortedAssessments.size

    /**
     * Takes the 0-indexed position in the recyclerview and returns the [Assessment]
     * shown there.
     *
     * @param position The 0-indexed position in the RecyclerView.
     *
     * @return The corresponding [Assessment].
     */
    private fun getAssessmentForPosition(position: Int): Assessment {
        // Positions come from RecyclerView and must stay within getItemCount(), or this throws.
        return sortedAssessments[position]
    }

    /**
     * Binds an [Assessment] to the ViewHolder.
     *
     * @param holder The ViewHolder to use.
     * @param position The 0-indexed position of the row to bind.
     */
    override fun onBindViewHolder(holder: StudentDetailAssessmentHolder, position: Int) {
        val assessment = getAssessmentForPosition(position)
        // Every bind passes the same classroom, student and listener, so all cells share them.
        holder.bindAssessment(assessment, classroom, student, listener)
    }

    /**
     * Updates the list of [Assessment] objects to display and notifies that the data has changed.
     *
     * @param updatedAssessments The updated [Assessment]s.
     */
    fun updateAssessments(updatedAssessments: ArrayList<Assessment>) {
        // The new list replaces the old one; the caller's list is kept, not copied.
        sortedAssessments = updatedAssessments
        // Refreshes every cell, since no item-level diff is computed.
        notifyDataSetChanged()
    }
}
