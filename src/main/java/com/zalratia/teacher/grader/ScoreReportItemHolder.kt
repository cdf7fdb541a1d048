/*
 * Draws one assessment item cell: the item number, the student's answer colored by correctness,
 * and the expected answer in parentheses when the item is marked wrong. Each bind reads the
 * student's progress answer and item scores fresh from the Gradable that is passed in.
 */
package com.zalratia.teacher.grader

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.App
import com.zalratia.teacher.R
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.AssessmentItemType
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.ItemScore
import com.zalratia.teacher.models.Student

import java.util.Locale

class ScoreReportItemHolder (v: View) : RecyclerView.ViewHolder(v)  {
    private val answerTextView: TextView = v.findViewById(R.id.score_report_item_score_answer_text_view)
    private val correctAnswerTextView: TextView = v.findViewById(R.id.score_report_item_score_correct_answer_text_view)
    private val numberTextView: TextView = v.findViewById(R.id.score_report_item_score_number_text_view)
    private var itemScore: ItemScore? = null
    private var assessmentItem: AssessmentItem? = null

    fun bindScoringItems(assessmentItem: AssessmentItem, position: Int, gradable: Gradable, student: Student) {
        this.assessmentItem = assessmentItem
        gradable.getGradingState(student)
        val progress = gradable.getStudentProgressAnswer(student, assessmentItem)
        // Scores are looked up by the item's position among all assessment items, so the score
        // list must follow the same order. getOrNull gives null when the list is shorter.
        val itemScore = gradable.getItemScoresForStudent(student).getOrNull(position)

        this.itemScore = itemScore

        // A null score counts as not 0 and gets the correct color, and rubric types always do.
        // Only a score of exactly 0 on another item type turns red and shows the expected answer.
        if (itemScore?.points != 0 || assessmentItem.itemType == AssessmentItemType.Rubric ||
            assessmentItem.itemType == AssessmentItemType.BubbleSheetRubric) {
            answerTextView.setTextColor(App.applicationContext().resources.getColor(R.color.correct_answer))
            correctAnswerTextView.visibility = View.GONE
        } else {
            answerTextView.setTextColor(App.applicationContext().resources.getColor(R.color.incorrect_answer))
            correctAnswerTextView.text = "(${assessmentItem.answer})"
            correctAnswerTextView.visibility = View.VISIBLE
        }

        // An empty response with no points yet is shown as a placeholder label
        if (progress?.responseString != null && progress.responseString!!.isEmpty() && itemScore?.points == null) {
            // The label is the ga string uppercased with the root locale, and its color replaces
            // the one chosen above.
            answerTextView.text = App.instance?.getString(R.string.ga)?.uppercase(Locale.ROOT)
            answerTextView.setTextColor(App.applicationContext().getColor(R.color.electric))
        } else {
            // A non-empty progress response takes precedence. Otherwise the cell falls back to the
            // score's answer string, which is null when there is no score.
            answerTextView.text = if (progress?.responseString?.isNotEmpty() == true) progress.responseString
                else itemScore?.getAnswersStringForAssessmentItem(assessmentItem)
        }
        // The sequence starts at 0, so sequence 0 is displayed as "1:".
        numberTextView.text = "${assessmentItem.sequence + 1}:"
    }
}
