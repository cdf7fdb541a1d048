package com.zalratia.teacher.main

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.CircleView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.models.StudentDetailObjectiveRow
import com.zalratia.teacher.objective_description.ObjectiveDescriptionActivity

/**
 * [RecyclerView.ViewHolder] for an objective row displayed on the [StudentDetailFragment].
 * Displays a color, the Objective title and a quick description.
 *
 * When the user taps on a [StudentDetailObjectiveRowHolder], the listener is notified so the
 * row can be expanded or collapsed. Within the expanded row, there is a horizontal RecyclerView
 * showing the assessments related to that objective, and the "more" text is shown. When
 * collapsed, the assessments container and the "more" text are hidden and the expand arrow
 * is not rotated.
 *
 * If there are no assessments, the horizontal recycler view will not display at all and the
 * label shows the "no assessments" text instead of the "assessments" text.
 *
 * When the user taps on an Assessment, the listener is notified.
 */
class StudentDetailObjectiveRowHolder(v: View)
    : RecyclerView.ViewHolder(v), View.OnClickListener {

    // region UI Elements
    private val colorView: CircleView = v.findViewById(R.id.objective_color_view)
    private val titleTextView: TextView = v.findViewById(R.id.objective_title_text_view)
    private val bodyTextView: TextView = v.findViewById(R.id.objective_body_text_view)
    private val masteryTextView: TextView = v.findViewById(R.id.student_objective_mastery_text_view)
    private val assessmentsContainer: FrameLayout =
        v.findViewById(R.id.objective_assessments_container)
    private val assessmentRecyclerView: RecyclerView =
        v.findViewById(R.id.assessments_recycler_view)
    private val moreTextView: TextView = v.findViewById(R.id.more_text_view)
    private val noAssessmentsTextView: TextView = v.findViewById(R.id.no_assessment_text_view)
    private val expandArrowImageView: ImageView = v.findViewById(R.id.expand_arrow_image_view)
    // endregion

    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Rebuilt on each bind so the inner list always matches the currently bound objective.
     */
    private var adapter: StudentDetailObjectiveAssessmentsAdapter? = null
    private var classroom: Classroom? = null
    private var student: Student? = null
    private var objectiveRow: StudentDetailObjectiveRow? = null
    private var rowListener: OnStudentDetailObjectiveRowClickInteraction? = null
    
    init {
        // Taps on the whole row toggle expansion; "more" has its own listener below.
        v.setOnClickListener(this)

        // Tapping "more" shows the description of the objective
        moreTextView.setOnClickListener {
            val intent = Intent(v.context, ObjectiveDescriptionActivity::class.java)
            // A tap before binding has no row and does nothing.
            val row = objectiveRow ?: return@setOnClickListener
            val objective = row.objective ?: return@setOnClickListener
            intent.putExtra("objective_name", objective.name)
            intent.putExtra("objective_description", objective.description)
            intent.putExtra(
                "objective_color",
                classroom!!.getColorForObjective(objective)
            )
            v.context.startActivity(intent)
        }
    }
    
    /**
     * Alerts the listener that the row has been clicked which should expand and
     * collapse the row.
     *
     * @param v The view that was clicked, which is the root view.
     */
    override fun onClick(v: View) {
        // Ignores taps until a row has been bound.
        val row = objectiveRow ?: return
        if (rowListener == null) {
            return
        }

        // Passes this holder so the listener can call setRowExpanded on it.
        rowListener!!.onStudentDetailObjectiveClicked(row, this)
    }

    /**
     * Binds a [StudentDetailObjectiveRow] to the ViewHolder.
     *
     * @param objectiveRow The [StudentDetailObjectiveRow] to bind.
     * @param classroom The [Classroom] this row is within.
     * @param student The [Student] corresponding with this data.
     * @param listener An [OnStudentDetailObjectiveRowClickInteraction] to be notified of taps.
     * @param context The [Context].
     */
    fun bindObjectiveRow(
        objectiveRow: StudentDetailObjectiveRow,
        classroom: Classroom,
        student: Student,
        listener: OnStudentDetailObjectiveRowClickInteraction,
        context: Context
    ) {
        this.objectiveRow = objectiveRow
        this.classroom = classroom
        this.student = student
        this.rowListener = listener

        // A fresh adapter per bind avoids showing a previous objective's assessments in a recycled
        // row.
        adapter = StudentDetailObjectiveAssessmentsAdapter(
            objectiveRow.sortedAssessments(),
            classroom,
            student,
            listener
        )

        // A new layout manager is needed because a layout manager can belong to only one
        // RecyclerView.
        linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager!!.orientation = LinearLayoutManager.HORIZONTAL

        assessmentRecyclerView.layoutManager = linearLayoutManager
        assessmentRecyclerView.adapter = adapter

        // An empty assessment list hides the inner list entirely instead of leaving blank space.
        assessmentRecyclerView.visibility =
                if (objectiveRow.assessments.size > 0) View.VISIBLE else View.GONE

        // The same label view shows the heading or, when empty, the "no assessments" message.
        noAssessmentsTextView.text = context.getString(
            if (objectiveRow.assessments.size > 0) R.string.assessments_label else R.string.no_assessments
        )

        titleTextView.text = objectiveRow.objective.name
        colorView.circleColor = objectiveRow.masteryColor()

        bodyTextView.text = objectiveRow.objective.shortDescription
        masteryTextView.text = objectiveRow.masteryString()
    }
    
    /**
     * Shows or hides the assessments container and more text.
     *
     * @param expanded `true` to show the assessments and the "more" text, `false` to
     * hide them.
     */
    fun setRowExpanded(expanded: Boolean) {
        // Expansion state lives only in this visibility; isRowExpanded reads it back.
        assessmentsContainer.visibility = if (expanded) View.VISIBLE else View.GONE
        moreTextView.visibility = if (expanded) View.VISIBLE else View.GONE
        // The arrow turns upside down when expanded.
        expandArrowImageView.rotation = if (expanded) 180f else 0f
    }
    
    /**
     * @return `true` if the assessments are currently visible, `false` otherwise.
     */
    fun isRowExpanded(): Boolean = assessmentsContainer.visibility == View.VISIBLE
}
