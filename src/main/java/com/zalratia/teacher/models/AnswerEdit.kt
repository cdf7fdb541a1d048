/*
 * Holds one student's answers to an assessment, one ItemScore per AssessmentItem matched by index,
 * and carries them through Android parcels. Construction makes the score list line up with the
 * item list. updateAnswer edits a score, sets hasChanges and notifies the single registered
 * listener. getAnswersString renders all answers as a bracketed, quoted list. The listener is not
 * written to the parcel, so it has to be added again after unparceling, and destroy clears it.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable

class AnswerEdit(val studentCustomId: String, studentItemScores: ArrayList<ItemScore>, val studentProgress: StudentProgress?, val assessmentItems: ArrayList<AssessmentItem>): Parcelable {

    /**
     * Replaced in init whenever its size differs from assessmentItems.
     */
    var studentItemScores = studentItemScores

    var hasChanges: Boolean = false

    @Transient private var listener: OnAnswerEditListener? = null

    interface OnAnswerEditListener {
        fun onAnswerEdited(itemScore: ItemScore, studentCustomId: String, answerEdit: AnswerEdit)
    }

    companion object CREATOR : Parcelable.Creator<AnswerEdit> {
        override fun createFromParcel(parcel: Parcel): AnswerEdit {
            return AnswerEdit(parcel)
        }

        override fun newArray(size: Int): Array<AnswerEdit?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them. A null id becomes an empty string,
     * and hasChanges is restored after init has run.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readArrayList(ItemScore::class.java.classLoader) as ArrayList<ItemScore>,
        parcel.readParcelable(StudentProgress::class.java.classLoader),
        parcel.readArrayList(AssessmentItem::class.java.classLoader) as ArrayList<AssessmentItem>) {
        hasChanges = parcel.readInt() == 1
    }

    fun reset() {
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(studentCustomId)
        dest?.writeList(studentItemScores)
        dest?.writeParcelable(studentProgress, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        dest?.writeList(assessmentItems)
        dest?.writeInt(if(hasChanges) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    init {
        // Scores that don't line up with the items are rebuilt from the progress answers, or left blank
        if (studentItemScores.size != assessmentItems.size) {
            // For example, with 3 items, 0 scores and progress holding 3 answers, this builds 3
            // scores from the responseStrings. With only 2 progress answers it builds 3 blank
            // scores instead.
            if (studentProgress != null && studentProgress.answers.size == assessmentItems.size) {
                val temp_item_scores = arrayListOf<ItemScore>()
                repeat(assessmentItems.size) { index ->
                    val itemScore = ItemScore()
                    itemScore.answer = studentProgress.answers[index].responseString
                    temp_item_scores.add(itemScore)
                }
                this.studentItemScores = temp_item_scores
            } else {
                val temp_item_scores = arrayListOf<ItemScore>()
                repeat(assessmentItems.size) {
                    val itemScore = ItemScore()
                    itemScore.answer = ""
                    temp_item_scores.add(itemScore)
                }
                this.studentItemScores = temp_item_scores
            }

        }
    }

    fun updateAnswer(assessmentItem: AssessmentItem, itemScore: ItemScore, newAnswer: String) {
        // DoubleBubble toggles newAnswer in or out of the item's answer list. For example, [A]
        // plus B gives "AB", and tapping A again gives "B". It always marks a change and notifies.
        if (assessmentItem.itemType == AssessmentItemType.DoubleBubble) {
            val answers = itemScore
                .getAnswersForAssessmentItem(assessmentItem)
                .toMutableList()
            if (answers.contains(newAnswer)) {
                answers.remove(newAnswer)
            } else {
                answers.add(newAnswer)
            }
            var builder_answer_string = ""
            answers.forEach {
                builder_answer_string += it
            }
            itemScore.answer = builder_answer_string.replace("__", "", true)
            hasChanges = true
            listener?.onAnswerEdited(itemScore, studentCustomId, this)
        } else {
            // Other item types only mark a change and notify when the value actually differs.
            if (itemScore.answer != newAnswer) {
                itemScore.answer = newAnswer
                hasChanges = true
                listener?.onAnswerEdited(itemScore, studentCustomId, this)
            }
        }
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    fun addOnAnswerEditListener(listener: OnAnswerEditListener) {
        this.listener = listener
    }

    fun destroy() {
        listener = null
    }

    /**
     * Indexes assessmentItems by score position, so it relies on the equal sizes set up in init. T
     * and F are replaced ignoring case, so scores "T" and "AB" give ["True","AB"].
     */
    fun getAnswersString(): String {
        var string = "["
        studentItemScores.forEachIndexed { index, itemScore ->
            var s = ""
            itemScore.getAnswersForAssessmentItem(assessmentItems[index]).forEach {
                s += it
                    .replace("T", "True", true)
                    .replace("F", "False", true)
                    .replace("__", "")
            }
            string += "\"$s\","
        }
        // Drops the trailing comma. With no scores there is no comma, and the result is "[]".
        string = string.substringBeforeLast(",")
        string += "]"
        return string
    }
}
