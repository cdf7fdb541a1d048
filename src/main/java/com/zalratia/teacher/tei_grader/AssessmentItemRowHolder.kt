/*
 * Renders one assessment-item row in the TEI grader list and forwards taps on it. The adapter
 * calls bindAssessmentItem for each position, which stores the item, gradable and listener, and
 * fills the text views. It then uses TEIGraderHelper's grading state to choose between an outlined
 * NG circle, a checkmark with the earned score, or a mastery-colored circle with a level label. A
 * reload badge appears when TEIGraderHelper holds answer changes for the item. Taps are forwarded
 * only after a bind has set the item.
 */
package com.zalratia.teacher.tei_grader

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.App
import com.zalratia.teacher.CircleView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.GradingState
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.TEIGraderHelper

class AssessmentItemRowHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
    /**
     * Set by bindAssessmentItem; onClick does nothing while it is null.
     */
    private var assessmentItem: AssessmentItem? = null
    private var gradable: Gradable? = null
    /**
     * Receives the bound item on click and is replaced on every bind.
     */
    private var rowListener: OnAssessmentItemRowClickInteraction? = null
    private val view: View = v
    private var student: Student? = null

    private val objectiveTextView: TextView
    private val sequenceTextView: TextView
    private val pointsTextView: TextView
    private val titleTextView : TextView
    private val questionTypeTextView : TextView
    private val masteryView: FrameLayout
    private val masteryCircleView: CircleView
    private val masteryTextView : TextView
    private val checkmarkImageView :ImageView
    private val reloadBadge : ImageView

    /**
     * Views are looked up once here because the holder is reused across positions; binding only
     * updates them.
     */
    init {
        v.setOnClickListener(this)

        objectiveTextView = view.findViewById(R.id.assessment_item_objective_text_view)
        sequenceTextView = view.findViewById(R.id.assessment_item_sequence_text_view)
        pointsTextView = view.findViewById(R.id.assessment_item_points_text_view)
        titleTextView = view.findViewById(R.id.assessment_item_title_text_view)
        questionTypeTextView = view.findViewById(R.id.assessment_item_row_question_type_text_view)
        masteryView = view.findViewById(R.id.assessment_item_row_mastery_view)
        masteryCircleView = view.findViewById(R.id.assessment_item_row_mastery_circle_view)
        masteryTextView = view.findViewById(R.id.assessment_item_mastery_text_view)
        checkmarkImageView = view.findViewById(R.id.assessment_item_checkmark_image_view)
        reloadBadge = view.findViewById(R.id.assessment_item_reload_badge)
    }

    override fun onClick(v: View) {
        this.assessmentItem?.let {
            this.rowListener?.onAssessmentItemSelected(it)
        }
    }

    fun bindAssessmentItem(assessmentItem: AssessmentItem, student: Student?, listener: OnAssessmentItemRowClickInteraction, gradable: Gradable) {
        this.assessmentItem = assessmentItem
        this.gradable = gradable
        // student must be non-null here or this throws; a missing existing score shows as 0, so an
        // item worth 4 points reads "0/4 pt" in the Scored branch.
        val score = TEIGraderHelper.getExistingScoreFor(gradable, student!!, assessmentItem) ?: 0
        val points = assessmentItem.points
        // objectiveId must be non-null; a gradable with no classroom, or an id it cannot find,
        // leaves the objective label blank.
        val objective = gradable.classroom?.getObjectiveWithID(assessmentItem.objectiveId!!)

        this.objectiveTextView.text = objective?.name ?: ""
        // sequence is zero-based, so sequence 0 is shown as "#1:".
        this.sequenceTextView.text = "#${assessmentItem.sequence + 1}:"
        this.titleTextView.text = assessmentItem.teiOptions?.title ?: ""
        this.questionTypeTextView.text = assessmentItem.teiOptions?.typeName ?: ""

        // Each branch sets the checkmark, circle, label and container visibility because a
        // recycled row keeps what the previous item left; any other state leaves those views and
        // the points text as the last bind set them.
        when (TEIGraderHelper.getItemGradingState(gradable, student, assessmentItem)) {
            GradingState.NeedsGrading -> {
                // "X pt" — show possible points, NG circle
                this.pointsTextView.text = "$points pt"
                this.checkmarkImageView.visibility = View.GONE
                masteryCircleView.visibility = View.VISIBLE
                masteryTextView.visibility = View.VISIBLE
                // App.instance must be set before rows bind, or these !! calls throw.
                masteryCircleView.strokeColor = App.instance!!.getColor(R.color.electric)
                masteryCircleView.setCircleColor(Color.TRANSPARENT)
                // A 5-unit electric outline around a transparent fill draws the NG ring.
                masteryCircleView.strokeWidth = 5f
                masteryTextView.setTextColor(App.instance!!.getColor(R.color.electric))
                masteryTextView.text = App.instance!!.getString(R.string.ng)
                masteryView.visibility = View.VISIBLE
            }
            GradingState.Scored -> {
                // "score/points pt" — checkmark
                this.pointsTextView.text = "$score/$points pt"
                this.checkmarkImageView.visibility = View.VISIBLE
                masteryCircleView.visibility = View.INVISIBLE
                masteryTextView.visibility = View.INVISIBLE
                // Hides the whole mastery container; the NeedsGrading and NotScored branches make it
                // visible again.
                masteryView.visibility = View.GONE
            }
            GradingState.NotScored -> {
                // "X pt" — mastery color + level label
                this.pointsTextView.text = "$points pt"
                this.checkmarkImageView.visibility = View.GONE
                masteryCircleView.visibility = View.VISIBLE
                masteryTextView.visibility = View.VISIBLE
                // The stroke is cleared because a recycled row may still carry the NG outline.
                masteryCircleView.strokeColor = Color.TRANSPARENT
                masteryCircleView.strokeWidth = 0f
                // Color and label come from the gradable for this student, so the same item can
                // look different per student.
                masteryCircleView.setCircleColor(gradable.masteryColorForStudent(student))
                masteryTextView.text = gradable.masteryStringForStudent(student)
                masteryTextView.setTextColor(Color.WHITE)
                masteryView.visibility = View.VISIBLE
            }
            else -> {}
        }

        // Show reload badge when answer changes exist, regardless of grading state
        val hasChanges = TEIGraderHelper.answerChanges[assessmentItem.id] != null
        // answerChanges is looked up by item id and any non-null entry counts; the visibility is
        // set on every bind so a recycled row drops a stale badge.
        this.reloadBadge.visibility = if (hasChanges) View.VISIBLE else View.GONE

        // Stored last; onClick pairs it with the item stored at the top of this method.
        this.rowListener = listener
    }
}
