/*
 * Binds one benchmark row: a fixed gray color swatch, the benchmark title, and a one-letter type
 * tag taken from the benchmark's assessments. Clicks go to the listener passed in the most recent
 * bind. The benchmark, classroom and listener are stored at bind time so that the click handler
 * can reach them.
 */
package com.zalratia.teacher.main

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Benchmark
import com.zalratia.teacher.models.Classroom

class BenchmarkRowHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
    private var benchmark: Benchmark? = null
    private var classroom: Classroom? = null
    private var rowListener: OnObjectiveRowClickInteraction? = null

    private val colorView: View = v.findViewById(R.id.benchmark_row_color_view)
    private val titleTextView: TextView = v.findViewById(R.id.benchmark_row_title_text_view)
    private val benchmarkTypeTextView: TextView = v.findViewById(R.id.benchmark_type_text_view)

    init {
        v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Clicks on a row that was never bound are ignored, because both the benchmark and the
        // listener are still null.
        if (benchmark != null && rowListener != null) {
            rowListener?.onBenchmarkClicked(benchmark!!)
        }
    }

    fun bindBenchmark(benchmark: Benchmark, classroom: Classroom, listener: OnObjectiveRowClickInteraction) {
        this.benchmark = benchmark
        this.classroom = classroom
        rowListener = listener

        colorView.setBackgroundColor(Color.parseColor("#777777"))

        titleTextView.text = benchmark.title
        val assessments = classroom.getAssessmentsForBenchmark(benchmark)
        // Expects at least one assessment for the benchmark, since first() throws on an empty
        // list. The tag is "B" when that first assessment's material is a district benchmark, and
        // "M" otherwise, including when it has no material.
        benchmarkTypeTextView.text = if (assessments.first().material != null && assessments.first().material!!.isDistrictBenchmark) "B" else "M"
    }
}
