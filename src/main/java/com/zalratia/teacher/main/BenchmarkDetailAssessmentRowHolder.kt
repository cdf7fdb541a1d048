/*
 * Binds one objective row in the benchmark detail list by setting the objective's name and
 * rebuilding a strip of coloured segments. The strip has one segment per classroom scale level,
 * each labelled with that level's entry from the classroom's score map for the objective. Layout
 * follows the assessment search row: equal-weight segments, with rounded first and last segments
 * and plain middle ones. Unlike that row, this holder never changes the strip's visibility.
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
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Objective
import com.zalratia.teacher.utilities.toPixels

class BenchmarkDetailAssessmentRowHolder(v: View) : RecyclerView.ViewHolder(v) {

    private var nameTextView: TextView? = v.findViewById(R.id.benchmark_objective_row_name_text_view)
    private val progressLayout: LinearLayout? = v.findViewById(R.id.benchmark_objective_row_progress_layout)

    private var objective: Objective? = null

    fun bindObjective(objective: Objective, classroom: Classroom){
        this.objective = objective

        // A null name shows as empty text.
        nameTextView?.text = objective.name ?: ""


        // The map is keyed by scale level id and is read once per segment below.
        val objectiveMap = classroom.scaleLevelScoreMapForObjective(objective)
        // The width is 24 units per scale level before toPixels, so 5 levels give 120 units split
        // evenly among 5 segments.
        progressLayout?.layoutParams?.width = (classroom.scaleLevels.size * 24).toPixels()
        // Clearing is required because the holder is reused; otherwise each bind would add
        // segments after those from earlier rows.
        progressLayout?.removeAllViews()
        for (i in 0 until classroom.scaleLevels.size){

            val scaleLevel = classroom.scaleLevels[i]
            // Each segment has width 0 and weight 1 so the segments divide the strip's width
            // equally.
            val scaleLevelLinearLayout = FrameLayout(progressLayout?.context!!)
            val p = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT)
            p.weight = 1f
            scaleLevelLinearLayout.layoutParams = p

            val progressTextView = TextView(scaleLevelLinearLayout.context)
            val progressLayoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )

            progressLayoutParams.gravity = Gravity.CENTER
            progressTextView.layoutParams = progressLayoutParams
            progressTextView.text = objectiveMap[scaleLevel.id].toString()
            progressTextView.setTextColor(Color.WHITE)
            with(scaleLevelLinearLayout) {
                addView(progressTextView)
                // When there is only one level, only the left-rounded drawable is used. The colour
                // is the level's hex with "#" prefixed, or "dddddd" when none is set, applied as
                // an SRC_ATOP tint.
                if (i == 0) {
                    val progressBackground = scaleLevelLinearLayout.context.resources.getDrawable(R.drawable.left_rounded_rect)
                    progressBackground?.setColorFilter(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"), PorterDuff.Mode.SRC_ATOP)
                    background = progressBackground
                } else if (i == classroom.scaleLevels.size - 1) {
                    val progressBackground = scaleLevelLinearLayout.context.resources.getDrawable(R.drawable.right_rounded_rect)
                    progressBackground?.setColorFilter(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"), PorterDuff.Mode.SRC_ATOP)
                    background = progressBackground
                } else {
                    // Middle segments get a flat colour with square corners.
                    setBackgroundColor(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"))
                }
            }
            progressLayout?.addView(scaleLevelLinearLayout)
        }
    }
}
