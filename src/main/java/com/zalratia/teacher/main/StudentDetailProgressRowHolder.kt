package com.zalratia.teacher.main

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.CircleView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.ScaleLevel
import com.zalratia.teacher.models.Student

/**
 * [RecyclerView.ViewHolder] for a scale level row displayed on the [StudentDetailFragment].
 * Shows the scale level's color, its name and the student's percentage for that level.
 */
class StudentDetailProgressRowHolder(v: View): RecyclerView.ViewHolder(v) {

    // region UI Elements
    private val circleView = v.findViewById<CircleView>(R.id.progress_row_circle_view)
    private val nameTextView = v.findViewById<TextView>(R.id.progress_row_name_text_view)
    private val percentTextView = v.findViewById<TextView>(R.id.progress_row_percent_text_view)
    /**
     * Held only for reference; nothing reads it back in this holder.
     */
    private var scaleLevel: ScaleLevel? = null

    // endregion

    /**
     * Binds a [ScaleLevel] to the ViewHolder.
     *
     * @param scaleLevel The [ScaleLevel] to bind.
     * @param classroom The [Classroom] this row is within.
     * @param student The [Student] corresponding with this data.
     */
    fun bindScaleLevel(scaleLevel: ScaleLevel,
                       classroom: Classroom,
                       student: Student) {
        this.scaleLevel = scaleLevel

        // Null checks let this holder tolerate layouts missing these views.
        if (circleView != null) {
            // A level without a color falls back to light grey, and the '#' is added here since
            // stored hex omits it.
            val hex = scaleLevel.color?.hex ?: "dddddd"
            circleView.circleColor = Color.parseColor("#$hex")
        }

        if (nameTextView != null) {
            nameTextView.text = scaleLevel.longName
        }

        if (percentTextView != null) {
            val percentageStr = classroom.studentPercentageStringForScaleLevel(scaleLevel, student)
            // The classroom supplies the number text; the percent sign is appended here.
            percentTextView.text = "$percentageStr%"
        }
    }
}
