/*
 * Feeds a list of assessment wrappers to a RecyclerView, one row per wrapper, and gives each row
 * holder the click listener so taps reach the fragment. update swaps the contents of the held list
 * in place and then redraws every row.
 */
package com.zalratia.teacher.main

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.AssessmentSearchWrapper
import com.zalratia.teacher.utilities.inflate
import java.util.ArrayList

class AssessmentSearchListAdapter(private var assessments: ArrayList<AssessmentSearchWrapper>, private var listener: OnAssessmentSearchRowClickInteraction)
    : RecyclerView.Adapter<AssessmentSearchRowHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssessmentSearchRowHolder = AssessmentSearchRowHolder(parent.inflate(R.layout.assesment_search_row, false))

    override fun getItemCount(): Int = assessments.size

    override fun onBindViewHolder(holder: AssessmentSearchRowHolder, position: Int) {
        val assessment = assessments[position]
        holder.bindAssessmentWrapper(assessment, listener)
    }

    fun update(assessments: ArrayList<AssessmentSearchWrapper>) {
        // Clears and refills the existing list object rather than replacing the reference.
        // notifyDataSetChanged then rebinds all rows, since no finer change events are sent.
        this.assessments.removeAll(this.assessments)
        this.assessments.addAll(assessments)
        notifyDataSetChanged()
    }
}
