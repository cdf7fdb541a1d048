/*
 * Supplies one row per assessment item in the current AnswerEdit and pairs each item with the
 * student's item score at the same index. Every row gets a multiple-choice holder. Each holder
 * receives this adapter and its own position, so a tap can refresh just that row. update swaps in
 * a new AnswerEdit and redraws all rows.
 */
package com.zalratia.teacher.edit_answers

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.AnswerEdit
import com.zalratia.teacher.utilities.inflate

class EditAnswersAdapter(private var answerEdit: AnswerEdit, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every position reports type 0, so each row is built as a multiple-choice holder.
     */
    override fun getItemViewType(position: Int): Int {

        return 0

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder

        if (viewType == 0) {

            val v = parent.inflate(R.layout.edit_answers_multiple_choice_row, false)
            viewHolder = EditAnswerMultipleChoiceHolder(v, context)

        } else {

            val v = parent.inflate(R.layout.edit_answers_multiple_choice_row, false)
            viewHolder = EditAnswerMultipleChoiceHolder(v, context)

        }

        return viewHolder
    }

    /**
     * The count comes from assessmentItems alone, so studentItemScores must be at least as long or
     * the lookup in onBindViewHolder fails.
     */
    override fun getItemCount(): Int {
        return answerEdit.assessmentItems.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val assessmentItem = answerEdit.assessmentItems[position]
        val itemScore = answerEdit.studentItemScores[position]

        val progress = answerEdit.studentProgress

        if (holder.itemViewType == 0) {
            //Multiple Choice

            holder as EditAnswerMultipleChoiceHolder
            // Passing this adapter and the position lets a bubble tap call notifyItemChanged for
            // exactly this row.
            holder.bindAnswerInfo(progress, itemScore, assessmentItem, answerEdit, this, position)

        }

    }

    fun update(answerEdit: AnswerEdit) {

        this.answerEdit = answerEdit
        // notifyDataSetChanged rebinds every visible row, since the whole AnswerEdit was replaced.
        notifyDataSetChanged()

    }
}
