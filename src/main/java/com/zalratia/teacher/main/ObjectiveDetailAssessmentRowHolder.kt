/*
 * Binds one assessment row in an objective's detail list: the title, the given-on date, and, once
 * assessing has started, a strip of colored cells with one cell per classroom scale level. Each
 * cell shows the value that classroom.scaleLevelScoreMapForAssessment holds for that level's id.
 * Clicks go to the listener from the last bind. Because holders are reused across rows, the strip
 * is rebuilt from scratch on each bind.
 */
package com.zalratia.teacher.main

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.utilities.toPixels

import java.text.SimpleDateFormat

class ObjectiveDetailAssessmentRowHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
    private var assessment: Assessment? = null
    private var rowListener: OnObjectiveDetailRowClickInteraction? = null

    private var titleTextView: TextView? = v.findViewById(R.id.assessment_row_title_text_view)
    private var dateTextView: TextView? = v.findViewById(R.id.assessment_row_date_text_view)
    /**
     * Month is unpadded, day has two digits and year has two digits.
     */
    private val dateFormat = SimpleDateFormat("M/dd/yy")

    private val progressLayout: LinearLayout? = v.findViewById(R.id.assessment_row_progress_layout)

    init {
        v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // An unbound row ignores clicks.
        if (assessment != null && rowListener != null) {
            rowListener?.onAssessmentClicked(assessment!!)
        }
    }

    fun bindAssessment(classroom: Classroom, assessment: Assessment, listener: OnObjectiveDetailRowClickInteraction) {
        this.assessment = assessment
        this.rowListener = listener

        titleTextView?.text = assessment.title ?: ""

        // The visibility set here holds only when assessing has not started; the block below then
        // sets it to INVISIBLE. For started assessments it is set to VISIBLE again.
        if (assessment.givenOn != null) {
            dateTextView?.text = dateFormat.format(assessment.givenOn)
            progressLayout?.visibility = View.VISIBLE
        } else {
            dateTextView?.text = ""
            progressLayout?.visibility = View.GONE
        }

        if (assessment.hasStartedAssessing()) {
            progressLayout?.visibility = View.VISIBLE
            val scoreMap = classroom.scaleLevelScoreMapForAssessment(assessment)
            // The strip is 24 per scale level, passed through toPixels; for example, 4 levels give
            // toPixels(96).
            progressLayout?.layoutParams?.width = (classroom.scaleLevels.size * 24).toPixels()

            // Clears cells left from the previous row this holder showed, before adding the new
            // ones.
            progressLayout?.removeAllViews()
            for (i in 0 until classroom.scaleLevels.size) {
                val scaleLevel = classroom.scaleLevels[i]
                val layout = FrameLayout(progressLayout?.context!!)
                // Zero width with weight 1 splits the strip evenly among the levels.
                layout.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    weight = 1.0f
                }
                val textView = TextView(layout.context)
                textView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                }
                textView.text = scoreMap[scaleLevel.id].toString()
                textView.setTextColor(Color.WHITE)

                layout.addView(textView)

                // The first cell uses a left-rounded shape and the last a right-rounded one, each
                // tinted with the level's color; cells in between are flat. With a single level,
                // only the left-rounded branch runs. A level with no color hex falls back to
                // dddddd.
                if (i == 0) {
                    val icon = layout.context.resources.getDrawable(R.drawable.left_rounded_rect)
                    icon?.setColorFilter(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"), PorterDuff.Mode.SRC_ATOP)
                    layout.background = icon
                } else if (i == classroom.scaleLevels.size - 1) {
                    val icon = layout.context.resources.getDrawable(R.drawable.right_rounded_rect)
                    icon?.setColorFilter(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"), PorterDuff.Mode.SRC_ATOP)
                    layout.background = icon
                } else {
                    layout.setBackgroundColor(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"))
                }


                progressLayout?.addView(layout)
            }
        } else {
            // INVISIBLE keeps the strip's space in the row, unlike the GONE used when there is no
            // date.
            progressLayout?.visibility = View.INVISIBLE
        }
    }
}
