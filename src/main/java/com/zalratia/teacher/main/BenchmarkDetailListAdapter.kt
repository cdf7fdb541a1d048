/*
 * Shows the objectives that the classroom links to one benchmark as RecyclerView rows. The list is
 * fetched once when the adapter is built. Each inflated row is wrapped in a
 * BenchmarkDetailAssessmentRowHolder, and each bind hands that row its objective along with the
 * classroom.
 */
package com.zalratia.teacher.main

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Benchmark
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Objective
import com.zalratia.teacher.utilities.inflate

class BenchmarkDetailListAdapter(private val benchmark: Benchmark, private val classroom: Classroom) : RecyclerView.Adapter<BenchmarkDetailAssessmentRowHolder>() {
    private var objectives: ArrayList<Objective>

    init {
        // Read only here, so later changes to the classroom's objectives do not reach the rows
        // unless a new adapter is made.
        objectives = classroom.getObjectivesForBenchmark(benchmark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BenchmarkDetailAssessmentRowHolder {
        val v = parent.inflate(R.layout.benchmark_detail_objective_row, attachToRoot = false)
        return BenchmarkDetailAssessmentRowHolder(v)
    }

    override fun getItemCount(): Int = objectives.count()

    override fun onBindViewHolder(holder: BenchmarkDetailAssessmentRowHolder, position: Int) {
        val obj = objectives[position]
        holder.bindObjective(obj, classroom)
    }
}
