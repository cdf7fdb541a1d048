/*
 * Draws one assessment item's options as equal-width AnswerBubble views inside a RecyclerView row.
 * Each bubble is coloured by comparing the scanned answer for this row with the option and with
 * the item's correct answer. Tapping a bubble writes that option into result.answers at this row's
 * position and asks the adapter to rebind the row, so bindAnswerInfo redraws the colours from the
 * new answer.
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
import com.zalratia.teacher.App
import com.zalratia.teacher.R
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.ObdeRaResult
import com.zalratia.teacher.utilities.toPixels
import java.util.Locale

class ValidateAnswerHolder(v: View) : RecyclerView.ViewHolder(v) {

    private var questionTitleTextView: TextView = v.findViewById(R.id.edit_answers_title_text_view)
    private var answersContainer: LinearLayout = v.findViewById(R.id.edit_answers_container)
    private var assessmentItem: AssessmentItem? = null
    private var result: ObdeRaResult? = null

    /**
     * Colours are resolved once per holder from the application context and reused on every bind.
     */
    val context: Context = App.applicationContext()
    private val studentCorrectColor = ContextCompat.getColor(context, R.color.editAnswerStudentCorrect)
    private val correctColor = ContextCompat.getColor(context, R.color.editAnswerCorrect)
    private val incorrectColor = ContextCompat.getColor(context, R.color.editAnswerIncorrect)
    private val defaultStrokeColor = ContextCompat.getColor(context, R.color.editAnswerStroke)

    /**
     * position indexes result.answers, while the click handler notifies the adapter with
     * adapterPosition.
     */
    fun bindAnswerInfo(assessmentItem: AssessmentItem, position: Int, result: ObdeRaResult, adapter: ValidateObdeRaAdapter) {
        this.assessmentItem = assessmentItem
        this.result = result

        // Holders are recycled, so bubbles from the previous bind are removed first.
        answersContainer.removeAllViews()

        for (itemOption in assessmentItem.itemOptions) {
            val answerBubble = AnswerBubble(App.applicationContext())
            // params for answerBubble to tell each bubble takes equal space and whole width of linear layout
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
            params.weight = 1.0f
            answerBubble.layoutParams = params

            answerBubble.textView.text = itemOption
            answerBubble.textView.typeface = ResourcesCompat.getFont(App.applicationContext(), R.font.open_sans_semi_bold)
            answerBubble.textView.setTextColor(Color.WHITE)
            answersContainer.addView(answerBubble)

            // The scanned answer is looked up by the flagged item's index, the order of
            // result.answers.
            val scannedAnswer = result.answers[position]
            // Comparisons ignore case using the default locale. For example, with options A–D,
            // answer "b" and scanned "B", bubble B is filled in the student-correct colour and the
            // other three are white with a grey stroke and grey text. If the scan were "A", A
            // would take the incorrect colour and B the correct colour.
            if (scannedAnswer.lowercase(Locale.getDefault()) == itemOption.lowercase(Locale.getDefault())) {
                if (scannedAnswer.lowercase(Locale.getDefault()) == assessmentItem.answer!!.lowercase(Locale.getDefault())) {
                    //correct
                    answerBubble.circleView.setCircleColor(studentCorrectColor)
                    answerBubble.circleView.setStrokeWidth(0f)
                    answerBubble.circleView.setStrokeColor(null)
                } else {
                    //incorrect
                    answerBubble.circleView.setCircleColor(incorrectColor)
                    answerBubble.circleView.setStrokeWidth(1.toPixels().toFloat())
                    answerBubble.circleView.setStrokeColor(null)
                }
            } else {
                if (itemOption.lowercase(Locale.getDefault()) == assessmentItem.answer!!.lowercase(Locale.getDefault())) {
                    answerBubble.circleView.setCircleColor(correctColor)
                    answerBubble.circleView.setStrokeWidth(0f)
                    answerBubble.circleView.setStrokeColor(studentCorrectColor)
                }else {
                    answerBubble.circleView.setCircleColor(Color.WHITE)
                    answerBubble.circleView.setStrokeWidth(1.toPixels().toFloat())
                    answerBubble.circleView.setStrokeColor(defaultStrokeColor)
                    answerBubble.textView.setTextColor(defaultStrokeColor)
                }
            }
            answerBubble.setOnClickListener {
                // This changes the shared result list in place, so the new answer is visible to
                // any other holder of that result object.
                result.answers[position] = itemOption
                adapter.notifyItemChanged(adapterPosition)
            }
        }
        // sequence is shown plus one, so sequence 0 displays "QUESTION 1".
        val questionText = "QUESTION " + (assessmentItem.sequence + 1)

        questionTitleTextView.text = questionText
        questionTitleTextView.setTextColor(incorrectColor)
    }
}
