/*
 * Draws one assessment item as a numbered title above a row of tappable answer bubbles. The
 * adapter calls bindAnswerInfo for each recycled row. That call rebuilds the bubbles from the
 * item's options and colours each one from the student's recorded answers and, outside rubric
 * items, from the item's answer key. Tapping a bubble passes its option to AnswerEdit.updateAnswer
 * and asks the adapter to rebind this row. The new colours therefore come from running
 * bindAnswerInfo again, not from changing the tapped bubble in place.
 */
package com.zalratia.teacher.edit_answers

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.AnswerBubble
import com.zalratia.teacher.R
import com.zalratia.teacher.models.AnswerEdit
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.AssessmentItemType
import com.zalratia.teacher.models.ItemScore
import com.zalratia.teacher.models.StudentProgress
import com.zalratia.teacher.utilities.toPixels

/**
 * The context is kept because the bubbles and their font are created at bind time in code, not
 * inflated from the row layout.
 */
class EditAnswerMultipleChoiceHolder(v: View, val context: Context) : RecyclerView.ViewHolder(v) {

    private var assessmentItem: AssessmentItem? = null
    private var itemScore: ItemScore? = null
    private val questionTitleTextView: TextView

    private val answersContainer: LinearLayout

    /**
     * These colours are resolved from resources once per holder and reused across every bind.
     */
    private val studentCorrectColor = ContextCompat.getColor(context, R.color.editAnswerStudentCorrect)
    private val unselectedCorrectColor = ContextCompat.getColor(context, R.color.editAnswerCorrect)
    private val incorrectColor = ContextCompat.getColor(context, R.color.editAnswerIncorrect)
    private val defaultStrokeColor = ContextCompat.getColor(context, R.color.editAnswerStroke)
    private val lightGray = ContextCompat.getColor(context, R.color.lightGray)

    init {

        questionTitleTextView = v.findViewById(R.id.edit_answers_title_text_view)

        answersContainer = v.findViewById(R.id.edit_answers_container)

    }

    fun bindAnswerInfo(progress: StudentProgress?, itemScore: ItemScore, assessmentItem: AssessmentItem,
                       answerEdit: AnswerEdit, adapter: EditAnswersAdapter, position: Int) {

        this.assessmentItem = assessmentItem
        this.itemScore = itemScore

        // Holders are recycled, so the bubbles of the previously bound item must go first; without
        // this each bind would append another set of options to the row.
        answersContainer.removeAllViews()

        for (option in assessmentItem.getItemOptions()) {

            val answerBubble = AnswerBubble(context)

            // Width 0 with weight 1 splits the row evenly, so four options each take a quarter.
            val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
            layoutParams.weight = 1.0f

            answerBubble.layoutParams = layoutParams

            answerBubble.textView.text = option

            val typeface = ResourcesCompat.getFont(context, R.font.open_sans_semi_bold)
            answerBubble.textView.typeface = typeface
            answerBubble.textView.setTextColor(Color.WHITE)

            answersContainer.addView(answerBubble)

            // The options the student has chosen for this item. The checks below only test
            // membership, so any number of chosen options is handled.
            val answers = itemScore.getAnswersForAssessmentItem(assessmentItem)

            // Rubric criteria are not compared with a key. A chosen option is filled with the
            // student colour, and any other option is a light gray circle outlined in that colour.
            if (assessmentItem.getItemType() == AssessmentItemType.Rubric || assessmentItem.getItemType() == AssessmentItemType.BubbleSheetRubric) {

                if (!answers.contains(option)) {

                    answerBubble.circleView.setCircleColor(lightGray)
                    answerBubble.circleView.setStrokeWidth(1.toPixels())
                    answerBubble.circleView.setStrokeColor(studentCorrectColor)

                    answerBubble.textView.setTextColor(Color.WHITE)

                } else {

                    answerBubble.circleView.setCircleColor(studentCorrectColor)
                    answerBubble.circleView.setStrokeWidth(0f)
                    answerBubble.circleView.setStrokeColor(null)

                }

            } else {

                // Other items have four looks: chosen and in the key is filled with the student
                // colour; chosen but not in the key is filled with the incorrect colour; an
                // unchosen key option is outlined; anything else is a plain white outlined bubble.
                // A null answer key counts as not containing the option, so every chosen option
                // then shows as incorrect.
                if (answers.contains(option)) {

                    if (assessmentItem.getAnswers()?.contains(option) == true) {
                        answerBubble.circleView.setCircleColor(studentCorrectColor)
                        answerBubble.circleView.setStrokeWidth(0f)
                        answerBubble.circleView.setStrokeColor(null)

                    } else {
                        answerBubble.circleView.setCircleColor(incorrectColor)
                        answerBubble.circleView.setStrokeWidth(0f)
                        answerBubble.circleView.setStrokeColor(null)

                    }

                } else {

                    if (assessmentItem.getAnswers()?.contains(option) == true) {
                        answerBubble.circleView.setCircleColor(unselectedCorrectColor)
                        answerBubble.circleView.setStrokeWidth(1.toPixels())
                        answerBubble.circleView.setStrokeColor(studentCorrectColor)

                        answerBubble.textView.setTextColor(Color.WHITE)
                    } else {

                        answerBubble.circleView.setCircleColor(Color.WHITE)
                        answerBubble.circleView.setStrokeWidth(1.toPixels())
                        answerBubble.circleView.setStrokeColor(defaultStrokeColor)

                        // White text would vanish on the white circle, so only this case switches
                        // the text to the stroke colour.
                        answerBubble.textView.setTextColor(defaultStrokeColor)

                    }

                }

            }

            // The option and position are captured at bind time. updateAnswer records the change,
            // and notifyItemChanged makes the adapter call bindAnswerInfo again for this row,
            // which redraws every bubble.
            answerBubble.setOnClickListener {

                answerEdit.updateAnswer(assessmentItem, itemScore, option)
                adapter.notifyItemChanged(position)

            }

        }

        val title: String

        // The sequence is shown one-based, so sequence 0 gives QUESTION 1, or CRITERIA 1 for
        // either rubric type.
        if (assessmentItem.getItemType() != AssessmentItemType.Rubric && assessmentItem.getItemType() != AssessmentItemType.BubbleSheetRubric) {

            title = "QUESTION ${assessmentItem.getSequence() + 1}"

        } else {
            title = "CRITERIA ${assessmentItem.getSequence() + 1}"
        }

        questionTitleTextView.text = title

    }
}
