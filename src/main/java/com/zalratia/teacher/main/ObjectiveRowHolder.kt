/*
 * Shows one objective as a list row: a colour swatch, its name, its assessment count in brackets,
 * and a strip of coloured cells, one per classroom scale level, each showing that level's score.
 * The init block makes the whole row clickable. bindObjective stores the objective and listener,
 * so a click passes the bound objective on to the listener. The scale strip is torn down and
 * rebuilt on every bind, because a holder is reused for different objectives.
 */
package com.zalratia.teacher.main

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Objective
import com.zalratia.teacher.utilities.toPixels

class ObjectiveRowHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private val colorView: View = v.findViewById(R.id.objective_color_view)
    private val titleTextView: TextView = v.findViewById(R.id.objective_title_text_view)
    private val scalesLayout: LinearLayout = v.findViewById(R.id.objective_scale_levels_linear_layout)
    private val iconImageView: ImageView = v.findViewById(R.id.objective_icon_image_view)
    private val numberTextView: TextView = v.findViewById(R.id.objective_number_text_view)

    /**
     * Set only by bindObjective, so a click before the first bind does nothing.
     */
    private var objective: Objective? = null
    private var classroom: Classroom? = null
    private var rowListener: OnObjectiveRowClickInteraction? = null

    init {
        v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        objective?.let {
            rowListener?.onObjectiveClicked(it)
        }
    }

    fun bindObjective(objective: Objective, classroom: Classroom, listener: OnObjectiveRowClickInteraction) {
        this.objective = objective
        this.classroom = classroom
        this.rowListener = listener

        val color = classroom.getColorForObjective(objective)
        colorView.setBackgroundColor(color)

        titleTextView.text = objective.name

        // Only the size of this list is shown, e.g. "(3)" for three assessments.
        val assessments = classroom.getAssessmentsForObjective(objective)
        val num = assessments.size
        numberTextView.text = "($num)"

        // Scores are looked up per cell by scale level id.
        val scores = classroom.scaleLevelScoreMapForObjective(objective)

        // The strip is 24 units wide per scale level, converted by toPixels. For example, 5 levels
        // give 120 before conversion, and the equal weights below split that width evenly.
        scalesLayout.layoutParams.width = (24 * classroom.scaleLevels.size).toPixels()
        // The holder may be reused, so the old cells are cleared first. Without this, cells from
        // earlier binds would pile up in the strip.
        scalesLayout.removeAllViews()

        // One equally weighted cell per scale level; the first and last cells get rounded ends
        for (i in 0 until classroom.scaleLevels.size) {
            val context = scalesLayout.context

            val scaleLevel = classroom.scaleLevels[i]
            val scaleLayout = FrameLayout(context)
            // A zero width with weight 1 makes the LinearLayout share its width equally among the
            // cells.
            val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.weight = 1f
            scaleLayout.layoutParams = lp

            val textView = TextView(scaleLayout.context)
            val flp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            flp.gravity = Gravity.CENTER
            textView.layoutParams = flp
            textView.text = scores[scaleLevel.id].toString()
            textView.setTextColor(Color.WHITE)
            scaleLayout.addView(textView)

            // The outer cells use rounded drawables tinted with the level colour through SRC_ATOP,
            // which keeps the drawable's shape but paints it in that colour. Middle cells get a
            // plain square colour. With a single level, only the left-rounded case runs, because i
            // == 0 is checked first.
            if (i == 0) {
                val bg = scaleLayout.context.resources.getDrawable(R.drawable.left_rounded_rect)
                // The hex is stored without a leading "#", so one is prepended. A level with no
                // colour falls back to the fixed "dddddd".
                bg?.setColorFilter(Color.parseColor("#" + (scaleLevel.color?.hex ?: "dddddd")), PorterDuff.Mode.SRC_ATOP)
                scaleLayout.background = bg
            }
            else if (i == classroom.scaleLevels.size - 1) {
                val bg = scaleLayout.context.resources.getDrawable(R.drawable.right_rounded_rect)
                bg?.setColorFilter(Color.parseColor("#" + (scaleLevel.color?.hex ?: "dddddd")), PorterDuff.Mode.SRC_ATOP)
                scaleLayout.background = bg
            }
            else
                scaleLayout.setBackgroundColor(Color.parseColor("#" + (scaleLevel.color?.hex ?: "dddddd")))

            scalesLayout.addView(scaleLayout)
        }
    }
}
