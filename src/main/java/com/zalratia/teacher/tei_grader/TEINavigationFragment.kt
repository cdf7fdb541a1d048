/*
 * A fragment shows the header for grading one assessment item for one student: the item's labels,
 * its position in the sorted list, its grading state and score, and previous/next arrows.
 * onCreateView binds every view and wires the arrows. After that, the host must call update(),
 * which stores the item, student, gradable and sort state and then refreshes each label group from
 * those fields. An arrow tap looks up the neighbouring item in the gradable's sorted list and
 * passes it to the listener. The fragment never moves to that item itself, so its labels change
 * only when update() is called again.
 */
package com.zalratia.teacher.tei_grader

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalratia.teacher.CircleView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.GradingState
import com.zalratia.teacher.models.ItemScore
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.models.TEIOptions
import com.zalratia.teacher.singletons.AssessmentItemsSortState
import com.zalratia.teacher.singletons.TEIGraderHelper
import java.util.Locale

class TEINavigationFragment : Fragment() {

    /**
     * Set only by update(). Because these are lateinit, any label refresh or arrow tap before the
     * first update() throws UninitializedPropertyAccessException.
     */
    private lateinit var student: Student
    private lateinit var gradable: Gradable
    private lateinit var assessmentItem: AssessmentItem

    /**
     * Stays null unless the attached context implements the interface. While it is null, arrow
     * taps do nothing.
     */
    private var listener: OnTEINavigationFragmentInteractionListener? = null
    /**
     * Controls the reload badge. update() overwrites it on every call, and its parameter defaults
     * to false, so the badge shows only while callers keep passing true.
     */
    private var answerHasChanged = false
    /**
     * The location label, the button states and both tap handlers all pass this to
     * getAllAssessmentItems, so they share one ordering.
     */
    private var sortState = AssessmentItemsSortState.NumericOrder

    // Objective label
    lateinit var objectiveTextView: TextView

    // Points label
    lateinit var pointsTextView: TextView

    // Number label
    lateinit var numberTextView: TextView

    // Assessment Item title
    lateinit var titleTextView: TextView

    // Assessment Item question type
    lateinit var questionTypeTextView: TextView

    // Location label
    lateinit var locationTextView: TextView

    // Score label
    lateinit var scoreTextView: TextView

    // Student name label
    lateinit var studentNameTextView: TextView

    // Navigation buttons
    lateinit var previousButton: ImageButton
    lateinit var nextButton: ImageButton

    // Assessment item image
    lateinit var imageView: ImageView

    // Mastery UI
    lateinit var masteryViewFrame: FrameLayout
    lateinit var circleView: CircleView
    lateinit var masteryTextView: TextView

    // Badge that indicates the assignment needs to be reloaded
    // to show new student progress objects for this Assessment
    lateinit var reloadBadge: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing is read from the arguments.
        arguments?.let {
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_tei_navigation, container, false)

        objectiveTextView = view.findViewById(R.id.assessment_item_navigation_objective_text_view)
        pointsTextView = view.findViewById(R.id.assessment_item_navigation_points_text_view)
        numberTextView = view.findViewById(R.id.assessment_item_navigation_number_text_view)
        titleTextView = view.findViewById(R.id.assessment_detail_assesment_title_text_view)
        questionTypeTextView = view.findViewById(R.id.assessment_detail_assesment_question_type_text_view)
        locationTextView = view.findViewById(R.id.assessment_item_navigation_location_text_view)
        scoreTextView = view.findViewById(R.id.assessment_item_navigation_score_text_view)

        studentNameTextView = view.findViewById(R.id.teinav_student_name_text_view)

        previousButton = view.findViewById(R.id.previous_assessment_item_button)
        nextButton = view.findViewById(R.id.next_assessment_item_button)

        imageView = view.findViewById(R.id.teinav_image_view)

        masteryViewFrame = view.findViewById(R.id.teinav_mastery_view)
        circleView = view.findViewById(R.id.teinav_mastery_circle_view)
        masteryTextView = view.findViewById(R.id.teinav_mastery_text_view)

        reloadBadge = view.findViewById(R.id.teinav_reload_badge)

        // The click listeners read gradable and sortState only when tapped, so wiring them before
        // update() is fine.
        setupNavigationButtons()

        return view
    }

    /**
     * Precondition: onCreateView has already run, because updateUI writes to the views it binds.
     */
    fun update(
            assessmentItem: AssessmentItem,
            student: Student,
            gradable: Gradable,
            sortState: AssessmentItemsSortState,
            answerHasChanged: Boolean = false
    ) {
        this.gradable = gradable
        this.assessmentItem = assessmentItem
        this.student = student
        this.sortState = sortState
        this.answerHasChanged = answerHasChanged

        updateUI()
    }

    private fun updateUI() {
        updateAssessmentItemLabels()
        updateStudentDetailsLabels()
        updateLocationLabels()
        updateUIForGradingState()
        updateButtonStates()
    }

    // Student
    fun updateStudentDetailsLabels() {
        studentNameTextView.text = student.displayName()
    }

    // Assessment Item
    fun updateAssessmentItemLabels() {
        // resources needs an attached context, so a detached fragment returns here before touching
        // any resource.
        val activity = this.activity ?: return

        // An item without TEI options shows empty texts and the item's own points, so no label
        // keeps the previous item's text.
        val teiOptions: TEIOptions? = assessmentItem.teiOptions
        // Points from the TEI options take precedence. When teiOptions is null, the item's own
        // points are used.
        val points = teiOptions?.points ?: assessmentItem.points

        objectiveTextView.text = teiOptions?.objectiveName
        // points is passed twice: first as the quantity that picks the plural form, then as the
        // format argument.
        pointsTextView.text = resources.getQuantityString(
                R.plurals.assessment_item_possible_points,
                points,
                points)

        // sequence is zero-based, so sequence 0 is shown as item 1.
        numberTextView.text =
                resources.getString(R.string.assessment_item_sequence,
                        assessmentItem.sequence + 1)

        titleTextView.text = teiOptions?.title
        questionTypeTextView.text = teiOptions?.typeName


    }

    fun updateLocationLabels() {
        val allAssessmentItems: List<AssessmentItem> = gradable.getAllAssessmentItems(sortState)
        // indexOf compares with equals. An item missing from the sorted list gives -1, which
        // renders as "0 of N". The third of ten items gives index 2 and the text "3 of 10".
        val current = allAssessmentItems.indexOf(assessmentItem)
        val count = allAssessmentItems.size
        locationTextView.text = "${current + 1} of $count"
    }

    fun updateUIForGradingState() {
        // This has the same detached guard as the labels, because every branch below reads
        // resources and the activity theme.
        val activity = this.activity ?: return
        // This is set before the state branch, so the badge follows the flag whatever the grading
        // state is.
        reloadBadge.visibility = if (answerHasChanged) View.VISIBLE else View.GONE
        val gradingState = TEIGraderHelper.getItemGradingState(gradable, student, assessmentItem)
        // Any state not matched below leaves the score text, circle and image exactly as the
        // previous update left them.
        when (gradingState) {
            GradingState.Scored -> {
                val itemScore: ItemScore? = TEIGraderHelper.getItemScoreFor(student, assessmentItem, gradable)
                val studentProgressAnswer = gradable.getStudentProgressAnswer(student, assessmentItem)
                // The recorded item score wins. Otherwise the progress answer's score is used,
                // converted with toInt, which truncates a fractional value (2.7 becomes 2). If
                // both are null, this throws instead of showing a blank score.
                val studentScore = itemScore?.points ?: studentProgressAnswer?.score?.toInt()
                ?: throw IllegalStateException("Student score cannot be null")

                // Possible points here always come from the item itself, unlike the points label,
                // which prefers the TEI options' value.
                val pointsPossible = assessmentItem.points
                scoreTextView.text = resources.getString(R.string.tei_navigation_score_string, studentScore, pointsPossible)
                scoreTextView.setTextColor(resources.getColor(R.color.licorice, activity.theme))

                // A scored item hides the mastery circle and shows the image in its place.
                masteryViewFrame.visibility = View.INVISIBLE
                imageView.visibility = View.VISIBLE
            }
            GradingState.NeedsGrading -> {
                scoreTextView.text = resources.getString(R.string.needs_grading).uppercase(Locale.ROOT)
                scoreTextView.setTextColor(resources.getColor(R.color.electric, activity.theme))

                // Needs grading is drawn as an outlined circle: an electric-coloured 5-unit stroke
                // over a transparent fill.
                masteryViewFrame.visibility = View.VISIBLE
                circleView.setStrokeColor(resources.getColor(R.color.electric, activity.theme))
                circleView.setCircleColor(Color.TRANSPARENT)
                circleView.setStrokeWidth(5.0f)
                masteryTextView.text = resources.getString(R.string.ng)
                masteryTextView.setTextColor(resources.getColor(R.color.electric, activity.theme))

                imageView.visibility = View.INVISIBLE
            }
            GradingState.NotScored -> {
                scoreTextView.text = resources.getString(R.string.not_scored).uppercase(Locale.ROOT)
                scoreTextView.setTextColor(resources.getColor(R.color.licorice, activity.theme))

                // Not scored is drawn as a filled circle with no stroke. Only this branch sets
                // masteryTextView visible, while the other branches leave its visibility as they
                // found it.
                circleView.setStrokeColor(Color.TRANSPARENT)
                circleView.setCircleColor(resources.getColor(R.color.noMastery, activity.theme))
                circleView.setStrokeWidth(0.0f)
                masteryTextView.text = resources.getString(R.string.ns)
                masteryTextView.setTextColor(Color.WHITE)
                masteryTextView.visibility = View.VISIBLE
                masteryViewFrame.visibility = View.VISIBLE

                imageView.visibility = View.INVISIBLE
            }
            else -> {}
        }
    }

    fun updateButtonStates() {
        val allAssessmentItems = gradable.getAllAssessmentItems(sortState)
        val current = allAssessmentItems.indexOf(assessmentItem)
        // A result of 0 (first item) and -1 (item not found) both disable the previous arrow.
        if (current <= 0) {
            disablePreviousButton()
        } else {
            enablePreviousButton()
        }

        // Kept a separate check from the previous-button check so a one-item list disables both
        // buttons. An item that isn't found (-1) disables previous and leaves next enabled.
        if (current == allAssessmentItems.size - 1) {
            disableNextButton()
        } else {
            enableNextButton()
        }
    }

    /**
     * Each enable/disable method returns early when detached and posts its changes through
     * runOnUiThread. That runs the block at once on the main thread and queues it from any other
     * thread.
     */
    fun disablePreviousButton() {
        val activity = this.activity ?: return
        activity.runOnUiThread {
            previousButton.isEnabled = false
            previousButton.setImageResource(R.drawable.ic_arrow_left_gray)
            // With no mode argument, ImageView.setColorFilter(int) tints with SRC_ATOP, the same
            // mode the enable methods pass explicitly.
            previousButton.setColorFilter(resources.getColor(R.color.disabledArrowButton, activity.theme))
        }
    }

    fun enablePreviousButton() {
        val activity = this.activity ?: return
        activity.runOnUiThread {
            previousButton.isEnabled = true
            previousButton.setImageResource(R.drawable.ic_arrow_left_orange)
            previousButton.setColorFilter(resources.getColor(R.color.enabledArrowButton, activity.theme), android.graphics.PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun disableNextButton() {
        val activity = this.activity ?: return
        activity.runOnUiThread {
            nextButton.isEnabled = false
            nextButton.setImageResource(R.drawable.ic_arrow_right_gray)
            nextButton.setColorFilter(resources.getColor(R.color.disabledArrowButton,activity.theme))
        }
    }

    fun enableNextButton() {
        val activity = this.activity ?: return
        activity.runOnUiThread {
            nextButton.isEnabled = true
            nextButton.setImageResource(R.drawable.ic_arrow_right_orange)
            nextButton.setColorFilter(resources.getColor(R.color.enabledArrowButton, activity.theme), android.graphics.PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity, as the attached context, becomes the listener only when it implements
        // the interface. Otherwise listener keeps its previous value.
        if (context is OnTEINavigationFragmentInteractionListener) {
            listener = context
        }
    }

    fun setupNavigationButtons() {
        // Both arrows delegate to the tap methods, so taps and button states use the same index
        // logic.
        previousButton.setOnClickListener {
            previousAssessmentItemTapped()
        }
        nextButton.setOnClickListener {
            nextAssessmentItemTapped()
        }
    }

    fun nextAssessmentItemTapped() {
        // The list is rebuilt on every tap, so a changed sortState applies once update() has
        // stored it.
        val allAssessmentItems = gradable.getAllAssessmentItems(sortState)
        var index = allAssessmentItems.indexOf(assessmentItem)
        // With an empty list, size - 1 is -1 and nothing happens. An item not found (-1) passes
        // this check when the list has two or more items, so the tap selects the first item, index
        // 0.
        if (index < allAssessmentItems.size - 1) {
            index += 1
            val nextItem = allAssessmentItems[index]
            listener?.onAssessmentItemSelected(nextItem)
        }
    }

    fun previousAssessmentItemTapped() {
        val allAssessmentItems = gradable.getAllAssessmentItems(sortState)
        // indexOf returns -1 when the item isn't in the sorted list; like the first item, it has
        // no previous item.
        var index = allAssessmentItems.indexOf(assessmentItem)
        if (index <= 0) return

        index -= 1
        val previousItem = allAssessmentItems[index]
        // The fragment only reports the choice. Nothing changes on screen until the host calls
        // update() with the new item.
        listener?.onAssessmentItemSelected(previousItem)
    }

    /**
     * The host activity implements this to receive the neighbour item chosen by an arrow tap.
     */
    interface OnTEINavigationFragmentInteractionListener {
        fun onAssessmentItemSelected(assessmentItem: AssessmentItem)
    }

    companion object {
        /**
         * JvmStatic lets Java code call newInstance without the Companion qualifier. The bundle it
         * attaches is empty.
         */
        @JvmStatic
        fun newInstance() =
            TEINavigationFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
