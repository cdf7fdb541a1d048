/*
 * Holds a score report section header row, whose title the adapter sets on every bind through
 * setText.
 */
package com.zalratia.teacher.grader

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R

class ScoreReportHeaderHolder (v: View) : RecyclerView.ViewHolder(v) {
    private val titleTextView: TextView = v.findViewById(R.id.score_report_header_text_view)

    fun setText(text: String) {
        titleTextView.text = text
    }
}
