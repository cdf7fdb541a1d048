package com.zalratia.teacher.main

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.models.StudentDetailObjectiveRow
import com.zalratia.teacher.utilities.inflate

/**
 * The adapter for displaying objective rows on the [StudentDetailFragment] for a [Student]
 * in a [Classroom].
 *
 * @param sortedObjectiveRows The [StudentDetailObjectiveRow]s to display.
 * @param classroom The [Classroom] this data is from.
 * @param student The [Student] this data is from.
 * @param listener The listener to notify when events occur.
 * @param context The [Context].
 */
class StudentDetailObjectivesListAdapter(
    private var sortedObjectiveRows: ArrayList<StudentDetailObjectiveRow>,
    private val classroom: Classroom,
    private val student: Student,
    private val listener: OnStudentDetailObjectiveRowClickInteraction,
    private val context: Context
) : RecyclerView.Adapter<StudentDetailObjectiveRowHolder>() {

    /**
     * `true` if all rows should be expanded, `false` otherwise.
     */
    var expandAll = false

    /**
     * Inflates a StudentDetailObjectiveRowHolder and returns it.
     *
     * @param parent The parent ViewGroup.
     * @param viewType The type of view to create.
     *
     * @return The created ViewHolder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StudentDetailObjectiveRowHolder {
        // Passing false leaves attaching to the parent to the RecyclerView.
        val inflatedView = parent.inflate(R.layout.student_detail_objective_row, false)
        return StudentDetailObjectiveRowHolder(inflatedView)
    }

    /**
     * Gets the count of items in this adapter.
     */
    override fun getItemCount(): Int = sortedObjectiveRows.size

    /**
     * Takes the 0-indexed position to a viewable [StudentDetailObjectiveRow] in the
     * recyclerview and returns that row.
     *
     * @param position The 0-indexed position in the RecyclerView.
     *
     * @return The corresponding [StudentDetailObjectiveRow].
     */
    private fun getObjectiveRowForPosition(position: Int): StudentDetailObjectiveRow {
        // Positions must stay within getItemCount(), or this throws.
        return sortedObjectiveRows[position]
    }

    /**
     * Binds a Student Detail Objective Row to the ViewHolder.
     *
     * @param holder The ViewHolder to use.
     * @param position The 0-indexed position of the row to bind.
     */
    override fun onBindViewHolder(holder: StudentDetailObjectiveRowHolder, position: Int) {
        val row = getObjectiveRowForPosition(position)
        // The context is passed for the inner layout manager and string lookups.
        holder.bindObjectiveRow(row, classroom, student, listener, context)
        // Each bind resets expansion to the global flag, so an individually toggled row reverts
        // when rebound or scrolled back into view.
        holder.setRowExpanded(expandAll)
    }

    /**
     * Updates the list of [StudentDetailObjectiveRow]s to display and notifies
     * that the data has changed.
     *
     * @param updatedObjectives The updated [StudentDetailObjectiveRow] objects.
     */
    fun updateObjectives(updatedObjectives: ArrayList<StudentDetailObjectiveRow>) {
        // Keeps the current expandAll setting for the new rows.
        sortedObjectiveRows = updatedObjectives
        // Refreshes every row, since no item-level diff is computed.
        notifyDataSetChanged()
    }

    /**
     * Expands all [StudentDetailObjectiveRow]s.
     */
    fun expandAll() {
        // Takes effect through onBindViewHolder once the full refresh rebinds every visible row.
        expandAll = true
        notifyDataSetChanged()
    }

    /**
     * Closes all [StudentDetailObjectiveRow]s.
     */
    fun closeAll() {
        // Also collapses rows the user expanded one by one.
        expandAll = false
        notifyDataSetChanged()
    }
}
