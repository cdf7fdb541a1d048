/*
 * Binds one row of the assessment search list, which shows the title, tracker and objectives text
 * and a date that appears only once grading has started. Non-benchmark rows also rebuild a strip
 * of coloured segments, one per classroom scale level, each labelled with that level's entry in
 * the assessment's score map. Each bind replaces the stored wrapper and listener, because a
 * recycled holder serves many rows in turn. Clicks on the row go to the listener with whichever
 * wrapper was bound last.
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
import com.zalratia.teacher.models.AssessmentSearchItem
import com.zalratia.teacher.models.AssessmentSearchWrapper
import com.zalratia.teacher.utilities.toPixels

import java.text.SimpleDateFormat

/**
 * The holder registers itself as the row view's click listener in init, so the whole row is
 * tappable.
 */
class AssessmentSearchRowHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
    private var titleTextView: TextView? = v.findViewById(R.id.assessment_search_row_title_text_view)
    private var dateTextView: TextView? = v.findViewById(R.id.assessment_search_row_date_text_view)
    private var trackerTextView: TextView? = v.findViewById(R.id.assessment_search_row_tracker_text_view)
    private var objectivesTextView: TextView? = v.findViewById(R.id.assessment_search_row_objectives_text_view)
    /**
     * The pattern gives an unpadded month, a day padded to two digits and a two-digit year, using
     * the default locale.
     */
    private val dateFormat = SimpleDateFormat("M/dd/yy")
    private val progressLayout: LinearLayout? = v.findViewById(R.id.objective_scale_levels_linear_layout)

    /**
     * This stays null until the first bind, so a click before any bind does nothing.
     */
    private var assessmentWrapper: AssessmentSearchWrapper? = null
    private var listener: OnAssessmentSearchRowClickInteraction? = null

    init {
        v.setOnClickListener(this)
    }

    /**
     * The click is forwarded only when a wrapper has been bound, and only if a listener is set.
     */
    override fun onClick(v: View?) {
        assessmentWrapper?.let {wrapper ->
            listener?.onAssessmentClicked(wrapper)
        }
    }

    fun bindAssessmentWrapper(assessmentWrapper: AssessmentSearchWrapper, listener: OnAssessmentSearchRowClickInteraction) {
        this.assessmentWrapper = assessmentWrapper
        this.listener = listener
        titleTextView?.text = assessmentWrapper.rowTitle()
        trackerTextView?.text = assessmentWrapper.trackerTitle()
        objectivesTextView?.text = assessmentWrapper.objectivesString()
        // The date is cleared as well as hidden, so a recycled row never keeps another
        // assessment's date.
        if (assessmentWrapper.hasStartedGrading()){
            dateTextView?.visibility = View.VISIBLE
            dateTextView?.text = dateFormat.format(assessmentWrapper.givenOn())
        } else {
            dateTextView?.visibility = View.GONE
            dateTextView?.text = ""
        }
        // Benchmark rows never show the strip; the else branch treats every other wrapper as an
        // AssessmentSearchItem.
        if (assessmentWrapper.isBenchmark()){
            progressLayout?.visibility = View.GONE
        } else {
            // Inside this block `this` is the assessment, so classroom, objectiveId and
            // hasStartedAssessing below refer to its members.
            with((assessmentWrapper as AssessmentSearchItem).assessment) {
                val objective = classroom?.getObjectiveWithID(objectiveId)
                // Cleared and hidden before the objective lookup, so if the objective or classroom
                // is missing the row shows no strip left over from a recycled row.
                progressLayout?.removeAllViews()
                progressLayout?.visibility = View.GONE
                objective?.let {objective ->
                    objective.classroom?.let { classroom ->
                        val assessmentMap = classroom.scaleLevelScoreMapForAssessment(this)
                        // The strip is 24 units per scale level, passed to toPixels; for example,
                        // 4 levels give 96, and each weighted segment takes a quarter of it.
                        progressLayout?.layoutParams?.width = (classroom.scaleLevels.size * 24).toPixels()
                        progressLayout?.removeAllViews()
                        for (i in 0 until classroom.scaleLevels.size){

                            val scaleLevel = classroom.scaleLevels[i]
                            // Each level gets its own FrameLayout with width 0 and weight 1, so
                            // all segments share the strip's width equally.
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
                            // The label is the value the score map holds for this level's id.
                            progressTextView.text = assessmentMap[scaleLevel.id].toString()
                            progressTextView.setTextColor(Color.WHITE)
                            with(scaleLevelLinearLayout) {
                                addView(progressTextView)
                                // The first segment gets left rounded corners and the last gets
                                // right ones; with a single level only the left branch runs,
                                // because i == 0 is tested first. Colours come from the level's
                                // hex with "#" prefixed, falling back to "dddddd" when the colour
                                // or hex is null, and SRC_ATOP tints only the drawable's shape.
                                if (i == 0) {
                                    val progressBackground = scaleLevelLinearLayout.context.resources.getDrawable(R.drawable.left_rounded_rect)
                                    progressBackground?.setColorFilter(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"), PorterDuff.Mode.SRC_ATOP)
                                    background = progressBackground
                                } else if (i == classroom.scaleLevels.size - 1) {
                                    val progressBackground = scaleLevelLinearLayout.context.resources.getDrawable(R.drawable.right_rounded_rect)
                                    progressBackground?.setColorFilter(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"), PorterDuff.Mode.SRC_ATOP)
                                    background = progressBackground
                                } else {
                                    setBackgroundColor(Color.parseColor("#${scaleLevel.color?.hex ?: "dddddd"}"))
                                }
                            }

                            progressLayout?.addView(scaleLevelLinearLayout)
                            // This runs on every pass, but the result depends only on
                            // hasStartedAssessing. With zero scale levels the loop never runs, so
                            // the strip stays hidden.
                            if (!hasStartedAssessing()){
                                progressLayout?.visibility = View.GONE
                            } else {
                                progressLayout?.visibility = View.VISIBLE
                            }

                        }
                    }
                }
            }
        }
    }
}
