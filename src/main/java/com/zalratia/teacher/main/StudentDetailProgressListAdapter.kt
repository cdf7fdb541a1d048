package com.zalratia.teacher.main

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.ScaleLevel
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.utilities.inflate

/**
 * The adapter for displaying scale levels on the [StudentDetailFragment] for a [Student]
 * in a [Classroom].
 *
 * @param scaleLevels The [ScaleLevel]s to display.
 * @param classroom The [Classroom] this data is from.
 * @param student The [Student] this data is from.
 */
class StudentDetailProgressListAdapter(
    private val scaleLevels: List<ScaleLevel>,
    private val classroom: Classroom,
    private val student: Student
) : RecyclerView.Adapter<StudentDetailProgressRowHolder>() {

    /**
     * Inflates a StudentDetailProgressRowHolder and returns it.
     *
     * @param parent The parent ViewGroup.
     * @param viewType The type of view to create.
     *
     * @return The created ViewHolder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StudentDetailProgressRowHolder {
        // Passing false leaves attaching to the parent to the RecyclerView.
        val inflatedView = parent.inflate(R.layout.student_detail_progress_row, false)
        return StudentDetailProgressRowHolder(inflatedView)
    }

    /**
     * Gets the count of items in this adapter.
     */
    override fun getItemCount(): Int = scaleLevels.size

    /**
     * Binds a scale level to the ViewHolder.
     *
     * @param holder The ViewHolder to use.
     * @param position The 0-indexed position of the row to bind.
     */
    override fun onBindViewHolder(holder: StudentDetailProgressRowHolder, position: Int) {
        // One row per scale level in list order; the list is fixed at construction and is never
        // updated here.
        holder.bindScaleLevel(scaleLevels[position], classroom, student)
    }
}
