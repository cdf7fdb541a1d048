/*
 * Shows either one student-id entry row or one answer row per item to check, chosen by
 * validateStudentId. getItemViewType returns 1 in id mode and 0 otherwise; onCreateViewHolder
 * inflates the matching layout from that type, and onBindViewHolder maps each answer row's
 * position through itemsToValidate into gradable.allAssessmentItems. The bound id holder is kept
 * so getStudentID can read the typed text later. Since validateStudentId can be changed from
 * outside, the owner must call notifyDataSetChanged for the rows to follow.
 */
package com.zalratia.teacher.edit_answers

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.ObdeRaResult
import com.zalratia.teacher.utilities.inflate

class ValidateObdeRaAdapter(private var gradable: Gradable,
                              val result: ObdeRaResult,
                              private val itemsToValidate : ArrayList<Int>,
                              var validateStudentId: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set only when the id row is bound, so it stays null until that row has been shown.
     */
    private var studentIDHolder : ValidateStudentIdHolder? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val studentIDRow = parent.inflate(R.layout.validate_grade_cam_student_row,false)
            return ValidateStudentIdHolder(studentIDRow)
        }

        val answerRow = parent.inflate(R.layout.edit_answers_multiple_choice_row, false)
        return ValidateAnswerHolder(answerRow)
    }

    override fun getItemViewType(position: Int): Int {
        return if (validateStudentId) {
            1
        } else {
            0
        }
    }

    override fun getItemCount(): Int {
        return if (validateStudentId) {
            1
        } else {
            itemsToValidate.size

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 0) {
            // Position picks an entry of itemsToValidate, whose value is the real item index: with
            // [2, 5], position 1 binds item 5.
            val indexToValidate = itemsToValidate[position]
            val allAssessmentItems = gradable.allAssessmentItems
            val itemToValidate = allAssessmentItems[indexToValidate]
            if (holder.itemViewType == 0) {
                (holder as ValidateAnswerHolder).bindAnswerInfo(itemToValidate, indexToValidate, result, this)

            }

        } else if (holder.itemViewType == 1){
            studentIDHolder = holder as ValidateStudentIdHolder
        }

    }

    fun getStudentID() : String {
        // Returns an empty string if the row was never bound or any link in the chain is null.
        return this.studentIDHolder?.studentIDEditText?.text?.toString() ?: ""
    }
}
