/*
 * Shows one student's header for a gradable: name and ID, a mastery circle with its label, the
 * score and percentage, and an evidence icon. The student can come from the fragment arguments,
 * but the gradable arrives only through bindStudentInfo, which stores both and renders at once.
 * onCreateView finds the views and renders again when both values are already held, so binding
 * before or after the view exists ends up drawn. fillView picks one of three renderings from the
 * grading state, and each posts its view changes to the UI thread. The host activity must
 * implement the nested listener, which receives drawer button presses.
 */
package com.zalratia.teacher.grader

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import com.zalratia.teacher.CircleView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.GradingState
import com.zalratia.teacher.models.Student
import kotlin.math.roundToInt

/**
 * Key under which newInstance stores the student and onCreate reads it back.
 */
private const val ARG_STUDENT = "student"

class StudentInfoFragment : Fragment() {

    private var student: Student? = null
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Assigned only in onCreateView, and the render methods use it without a null check, so
     * reaching it before the view is created throws UninitializedPropertyAccessException.
     */
    private lateinit var percentageTextView: TextView
    private var scoreTextView: TextView? = null
    private var masteryView: CircleView? = null
    private var masteryTextView: TextView? = null

    private var studentNameTextView: TextView? = null
    private var studentNumberTextView: TextView? = null
    private var evidenceImageView: ImageView? = null
    private var drawerButton: ImageButton? = null
    private var leftPaddingView: View? = null

    private var gradable: Gradable? = null

    /**
     * Keeps both values so that a later onCreateView, for example after the view is recreated, can
     * draw them again.
     */
    fun bindStudentInfo(student: Student, gradable: Gradable) {
        this.student = student
        this.gradable = gradable
        fillView(student, gradable)
    }

    /**
     * Each of the three posts does nothing while the fragment has no activity, and the grading
     * state alone decides which mastery and score rendering runs.
     */
    private fun fillView(student: Student, gradable: Gradable) {
        activity?.runOnUiThread {
            studentNameTextView?.text = student.displayName()
            studentNumberTextView?.text = resources.getString(R.string.student_id_label, student.customId)
        }
        activity?.runOnUiThread {
            when (gradable.getGradingState(student)) {
                GradingState.Scored -> updateUIForScoredStudent(student, gradable)
                GradingState.NotScored -> updateUIForNotScoredStudent(student, gradable)
                GradingState.NeedsGrading -> updateUIForNeedsGradingStudent()
            }
        }
        activity?.runOnUiThread {
            // The evidence icon shows only when the gradable holds at least one piece of evidence
            // for this student.
            evidenceImageView?.visibility = if (gradable.getEvidenceForStudent(student).isNotEmpty())
                View.VISIBLE
            else
                View.GONE
        }
    }

    /**
     * A null total score falls back to 0. For a benchmark the circle is hidden and the label
     * becomes grey 14sp text; otherwise the circle shows with a white 12sp label.
     */
    fun updateUIForScoredStudent(student: Student, gradable: Gradable) {
        val score: Int = gradable.totalScoreForStudent(student) ?: 0
        activity?.runOnUiThread {
            masteryTextView?.text = gradable.masteryStringForStudent(student)
            masteryView?.setCircleColor(gradable.masteryColorForStudent(student))
            // The views are reused across rebinds, so the ring drawn by the needs-grading case is
            // cleared here.
            masteryView?.setStrokeColor(Color.TRANSPARENT)
            masteryView?.setStrokeWidth(0.0f)
            scoreTextView?.text = resources.getString(R.string.student_score_formatted, score, gradable.totalPossiblePoints)
            scoreTextView?.visibility = View.VISIBLE
            // Percentage is score over total possible points, rounded to the nearest whole number;
            // 7 of 9 gives 77.78, shown as 78. A total of zero shows 0, since the division would
            // give NaN or infinity.
            val percentage = if (gradable.totalPossiblePoints == 0) 0 else ((score.toFloat() / gradable.totalPossiblePoints.toFloat()) * 100).roundToInt()
            percentageTextView.text = resources.getString(R.string.percentage, percentage.toString())
            percentageTextView.visibility = View.VISIBLE
            if (gradable.isBenchmark()) {
                masteryView?.visibility = View.GONE
                masteryTextView?.setTextColor(Color.parseColor("#cccccc"))
                masteryTextView?.textSize = 14.0f
            } else {
                masteryView?.visibility = View.VISIBLE
                masteryTextView?.setTextColor(Color.parseColor("#ffffff"))
                masteryTextView?.textSize = 12.0f
            }
        }
    }

    /**
     * Shows fixed 0/0 and 0% values, and hides both the circle and its label for a benchmark.
     */
    private fun updateUIForNotScoredStudent(student: Student, gradable: Gradable) {
        activity?.runOnUiThread {
            masteryTextView?.text = gradable.masteryStringForStudent(student)
            masteryView?.setCircleColor(gradable.masteryColorForStudent(student))
            masteryView?.setStrokeColor(Color.TRANSPARENT)
            masteryView?.setStrokeWidth(0.0f)
            masteryView?.visibility = if (gradable.isBenchmark()) View.GONE else View.VISIBLE
            masteryTextView?.visibility = if (gradable.isBenchmark()) View.GONE else View.VISIBLE
            scoreTextView?.text = "0/0"
            scoreTextView?.visibility = View.VISIBLE
            percentageTextView.text = "0%"
            percentageTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Draws the needs-grading marker: an outline ring and label in the electric colour, with
     * placeholder score text and 0 percent.
     */
    private fun updateUIForNeedsGradingStudent() {
        activity?.runOnUiThread {
            masteryTextView?.text = resources.getString(R.string.ng)
            // A transparent fill leaves only the electric stroke as an outline ring.
            masteryView?.setCircleColor(Color.TRANSPARENT)

            // The theme comes from the activity, which is attached here because runOnUiThread was
            // reached through it.
            val electricColor = resources.getColor(R.color.electric, requireActivity().theme)
            masteryView?.setStrokeColor(electricColor)
            masteryView?.setStrokeWidth(5.0f)
            masteryView?.visibility = View.VISIBLE

            masteryTextView?.setTextColor(electricColor)
            scoreTextView?.visibility = View.VISIBLE
            scoreTextView?.text = resources.getString(R.string.student_score)
            percentageTextView.visibility = View.VISIBLE
            percentageTextView.text = resources.getString(R.string.percentage, "0")
        }
    }

    /**
     * Runs directly rather than through runOnUiThread, so it must be called on the main thread.
     * The button and the padding spacer swap places, so exactly one of them is visible. Before
     * onCreateView both are null and nothing changes.
     */
    fun setDrawerButtonHidden(isHidden: Boolean) {
        drawerButton?.visibility = if (isHidden) View.GONE else View.VISIBLE
        leftPaddingView?.visibility = if (isHidden) View.VISIBLE else View.GONE
    }

    /**
     * Only the student is restored from the arguments; the gradable must still come from
     * bindStudentInfo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
          this.student = it.getParcelable<Student>(ARG_STUDENT) as Student
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_student_info, container, false)
        studentNameTextView = view.findViewById(R.id.student_info_name_text_view)
        studentNumberTextView = view.findViewById(R.id.student_info_id_text_view)

        scoreTextView = view.findViewById(R.id.student_info_score_text_view)
        masteryView = view.findViewById(R.id.student_info_mastery_circle_view)

        masteryTextView = view.findViewById(R.id.student_info_mastery_text_view)
        percentageTextView = view.findViewById(R.id.student_info_percentage_text_view)
        evidenceImageView = view.findViewById(R.id.evidence_image_view)

        leftPaddingView = view.findViewById(R.id.left_padding_view)
        drawerButton = view.findViewById(R.id.student_info_drawer_button)
        // The listener is cleared in onDetach, so a press after detaching is dropped.
        drawerButton?.setOnClickListener {
            this.listener?.onStudentInfoDrawerPressed(drawerButton)
        }
        drawerButton?.let { TooltipCompat.setTooltipText(it, "Student List") }

        // Renders only when both the student and the gradable are already set.
        student?.let { student ->
            gradable?.let { gradable ->
                fillView(student, gradable)
            }
        }

        return view
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement the listener interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onStudentInfoDrawerPressed(button: ImageButton?)
    }

    companion object {
        @JvmStatic
        fun newInstance(student: Student) =
                StudentInfoFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_STUDENT, student)
                    }
                }
    }
}
