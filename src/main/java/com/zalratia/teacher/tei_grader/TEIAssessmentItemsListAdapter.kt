/*
 * Supplies AssessmentItemRowHolder rows for a gradable's assessment items in the order chosen by
 * sortedBy, handing every row the same listener. Counting and binding both ask the gradable for
 * its items using the current sortedBy, so changing sortedBy or student only shows once the caller
 * notifies the adapter to rebind.
 */
package com.zalratia.teacher.tei_grader

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.AssessmentItemsSortState
import com.zalratia.teacher.utilities.inflate

class TEIAssessmentItemsListAdapter(private val gradable: Gradable, var student: Student?, var sortedBy: AssessmentItemsSortState, private val listener: OnAssessmentItemRowClickInteraction) : RecyclerView.Adapter<AssessmentItemRowHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssessmentItemRowHolder {
        val inflatedView = parent.inflate(R.layout.assessment_item_list_row, false)
        return AssessmentItemRowHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        // The items are fetched again here and in onBindViewHolder, so count and positions agree
        // only while sortedBy and the gradable's items stay unchanged between the two calls.
        return this.gradable.getAllAssessmentItems(sortedBy).size
    }

    override fun onBindViewHolder(holder: AssessmentItemRowHolder, position: Int) {
        val assessmentItem = this.gradable.getAllAssessmentItems(this.sortedBy)[position]
        holder.bindAssessmentItem(assessmentItem, this.student, this.listener, this.gradable)
    }
}
