/*
 * Fills one classroom row with its text fields, a percent-assessed label and a horizontal stacked
 * bar with one segment for each scale level, each weighted by that level's score count. The holder
 * keeps the bound classroom and listener, so the click listener set in init reports whichever
 * classroom is currently bound. Holders are reused, so bindClassroom runs again on each reuse and
 * clears and rebuilds the bar every time.
 */
package com.zalratia.teacher.main

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.helpers.ScoreToMasteryPercentages
import com.zalratia.teacher.models.Classroom

class TrackerRowHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

    /**
     * Null until the first bind; a click before that does nothing.
     */
    private var classroom: Classroom? = null
    private var rowListener: OnTrackerRowClickInteraction? = null
    private var view = v

    private val gradeSubjectTextView: TextView = v.findViewById<TextView>(R.id.tracker_grade_subject_text_view)
    private val titleTextView: TextView = v.findViewById<TextView>(R.id.tracker_title_text_view)
    private val studentsTextView: TextView = v.findViewById<TextView>(R.id.tracker_students_text_view)
    private val coreTextView: TextView = v.findViewById<TextView>(R.id.tracker_core_text_view)
    private val percentageTextView: TextView = v.findViewById<TextView>(R.id.tracker_percentage_text_view)
    private val progressView: LinearLayout = v.findViewById<LinearLayout>(R.id.tracker_progress_view)

    init {
        v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        classroom?.let { rowListener?.onRowClicked(it) }
    }

    fun bindClassroom(classroom: Classroom, listener: OnTrackerRowClickInteraction) {
        this.classroom = classroom
        rowListener = listener

        gradeSubjectTextView.text = classroom.gradeAndSubject
        titleTextView.text = classroom.title
        studentsTextView.text = "${classroom.students?.count()} Students"
        coreTextView.text = classroom.core

        // Only the "total_assessed" entry of the computed percentages is used in this row.
        val percentages = ScoreToMasteryPercentages.getMasteryPercentagesFromScores(classroom, classroom.getAllScoresForPercentages(), classroom.scaleLevels, true)
        val totalAssessed = percentages["total_assessed"]
        // The label is set only when that key is present; otherwise the text from an earlier
        // binding stays.
        totalAssessed?.let { percentageTextView.text = view.context.getString(R.string.percent_assessed, it) }

        // Without this, segments from a classroom bound earlier would pile up in the reused bar.
        progressView.removeAllViews()
        val scaleLevelScoreMap = classroom.scaleLevelScoreMap()

        val nonZeroScoreMap = scaleLevelScoreMap.filter { it.value != 0 }
        // level ids with at least one score, in scale level order
        val distributedLevelIDs = classroom.scaleLevels.filter { nonZeroScoreMap.containsKey(it.id) }.map { it.id }

        // Adds one child per scale level, including levels with no scores. Those get weight 0 and
        // a width of 0, so they take no space.
        classroom.scaleLevels.forEach { scaleLevel ->
            val subLayout = View(progressView.context)
            val params = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ).apply {
                // For example, counts of 3, 0 and 2 give weights 3, 0 and 2, so the first segment
                // takes 3/5 of the bar and the third takes 2/5. A level missing from the map gets
                // weight 0.
                weight = scaleLevelScoreMap[scaleLevel.id]?.toFloat() ?: 0f
            }
            subLayout.layoutParams = params

            // With counts 3, 0 and 2, the first level gets the left-rounded drawable, the third
            // the right-rounded one, and the middle a plain color. If only one level has scores,
            // it gets the fully rounded shape.
            if (distributedLevelIDs.count() == 1 && distributedLevelIDs.first() == scaleLevel.id) {
                // full rect

                val background = ResourcesCompat.getDrawable(subLayout.context.resources, R.drawable.full_rounded_rect_progress, subLayout.context.theme)
                // SRC_ATOP tints the drawable and keeps its rounded shape. A level without a color
                // uses the fixed fallback hex.
                background?.setColorFilter(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"), PorterDuff.Mode.SRC_ATOP)
                subLayout.background = background

            } else if (distributedLevelIDs.firstOrNull() == scaleLevel.id) {
                // left rounded rect

                val background = ResourcesCompat.getDrawable(subLayout.context.resources, R.drawable.left_rounded_rect, subLayout.context.theme)
                background?.setColorFilter(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"), PorterDuff.Mode.SRC_ATOP)
                subLayout.background = background

            } else if (distributedLevelIDs.lastOrNull() == scaleLevel.id) {
                // right rounded rect

                val background = ResourcesCompat.getDrawable(subLayout.context.resources, R.drawable.right_rounded_rect, subLayout.context.theme)
                background?.setColorFilter(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"), PorterDuff.Mode.SRC_ATOP)
                subLayout.background = background
            } else {
                // just color

                subLayout.setBackgroundColor(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"))
            }

            progressView.addView(subLayout)
        }
    }
}
