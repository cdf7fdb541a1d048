/*
 * Feeds a RecyclerView that mixes objective rows (view type 0) and benchmark rows (view type 1).
 * Until updateObjectives supplies lists, each position maps straight onto
 * classroom.objectivesOrder. There an entry whose type is "b" in any case is a benchmark, and its
 * id is resolved through the classroom lookups. Once sorted lists are set, all sorted objectives
 * come first, followed by all sorted benchmarks. The view-type, lookup and bind methods all use
 * this same position mapping.
 */
package com.zalratia.teacher.main

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Benchmark
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Objective
import com.zalratia.teacher.utilities.inflate

class ObjectivesListAdapter(private val classroom: Classroom, private val listener: OnObjectiveRowClickInteraction) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var sortedObjectives : ArrayList<Objective>? = null
    var sortedBenchmarks : ArrayList<Benchmark>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        // Type 1 comes from getItemViewType; every other value builds an objective row.
        if (viewType == 1) {
            val v = parent.inflate(R.layout.objectives_list_benchmark_row, false)
            holder = BenchmarkRowHolder(v)
        }
        else {
            val v = parent.inflate(R.layout.objectives_list_row, false)
            holder = ObjectiveRowHolder(v)
        }

        return holder
    }

    override fun getItemCount(): Int {
        sortedObjectives?.let {
            // For example, 10 sorted objectives and 3 benchmarks give 13 rows. Null benchmarks
            // count as 0.
            return it.size + (sortedBenchmarks?.size ?: 0)
        }

        return classroom.objectivesOrder.size
    }

    override fun getItemViewType(position: Int): Int {
        if (sortedObjectives == null && sortedBenchmarks == null) {
            val order = classroom.objectivesOrder[position]
            when (order.type.lowercase()) {
                "b" -> return 1
            }
            return 0
        }
        else if (position >= (sortedObjectives?.size ?: 0))
            return 1
        else
            return 0
    }

    private fun getObjectiveForPosition(position: Int): Objective? {
        sortedObjectives?.let {
            return it[position]
        }

        val order = classroom.objectivesOrder[position]
        // The lookup result is nullable. A null leaves the row unbound in onBindViewHolder.
        return classroom.getObjectiveWithID(order.id)
    }

    private fun getBenchmarkForPosition(position: Int): Benchmark? {
        sortedBenchmarks?.let {
            // The objective count is removed from the position, so position 12 with 10 objectives
            // reads sortedBenchmarks[2].
            return it[position - (sortedObjectives?.size ?: 0)]
        }

        val order = classroom.objectivesOrder[position]
        return classroom.getBenchmarkWithID(order.id)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 1) {
            val benchmark = getBenchmarkForPosition(position)
            val benchmarkHolder = holder as BenchmarkRowHolder

            // If no benchmark resolves, the holder keeps whatever it showed from its previous
            // bind.
            benchmark?.let {
                benchmarkHolder.bindBenchmark(it, classroom, listener)
            }
        }
        else {
            val objective = getObjectiveForPosition(position)
            val objectiveHolder = holder as ObjectiveRowHolder

            objective?.let {
                objectiveHolder.bindObjective(it, classroom, listener)
            }
        }
    }

    fun updateObjectives(updatedObjectives: ArrayList<Objective>?, updatedBenchmarks: ArrayList<Benchmark>?) {
        sortedObjectives = updatedObjectives
        sortedBenchmarks = updatedBenchmarks
        // Both the item count and the view types can change, so the whole list is refreshed.
        // Passing two nulls returns the list to classroom order.
        notifyDataSetChanged()
    }
}
