/*
 * Lists assessments in a RecyclerView using one row layout. Binding each row is left to
 * ObjectiveDetailAssessmentRowHolder, which gets the classroom and the click listener. update
 * swaps the whole list.
 */
package com.zalratia.teacher.main

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.utilities.inflate

class ObjectiveDetailListAdapter(private var assessments: List<Assessment>, private val classroom: Classroom, private val listener: OnObjectiveDetailRowClickInteraction) : RecyclerView.Adapter<ObjectiveDetailAssessmentRowHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ObjectiveDetailAssessmentRowHolder {
        val view = parent.inflate(R.layout.objective_detail_assessment_row, false)
        return ObjectiveDetailAssessmentRowHolder(view)
    }

    override fun getItemCount(): Int {
        return assessments.size
    }

    override fun onBindViewHolder(holder: ObjectiveDetailAssessmentRowHolder, position: Int) {
        // The position indexes the current list, which update may have replaced.
        val assessment = assessments[position]
        holder.bindAssessment(classroom, assessment, listener)
    }

    fun update(assessments: List<Assessment>) {
        this.assessments = assessments
        // Redraws every row, since the old and new lists are not compared.
        this.notifyDataSetChanged()
    }
}
