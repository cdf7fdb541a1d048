/*
 * Runs a grading screen where a teacher enters a raw score for one student at a time and saves it.
 * The gradable and the selected student are the shared state: a ViewPager shows one page per
 * student in sortedStudents order, and changing the page, the selected student or the gradable
 * rebinds the detail page, the evidence view, the keypad and the previous/next arrows. onCreate
 * reads the gradable from the arguments before onCreateView builds the pager, the adapter and the
 * keypad. A save sends the keypad score through APIClient, then writes the returned score into the
 * gradable and reassigns it so the setter rebinds the views.
 */
package com.zalratia.teacher.raw_grader

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.EvidenceFragment
import com.zalratia.teacher.grader.ScoreReportFragment
import com.zalratia.teacher.grader.StudentDetailsFragment
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Score
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.RawScoreCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.disableButton
import com.zalratia.teacher.utilities.enableButton
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.showBusyView
import okhttp3.Call
import java.io.IOException

/**
 * Bundle key that newInstance writes and onCreate reads.
 */
private const val ARG_GRADABLE = "gradable"

class RawScoreGraderFragment : Fragment(),
        StudentDetailsFragment.OnStudentDetailFragmentInteractionListener,
        RawScoreKeypadFragment.OnRawScoreKeyboardFragmentInteractionListener {

    private var viewPager: ViewPager? = null
    private var viewPagerAdapter: RawStudentPageAdapter? = null
    private var previousStudentButton: ImageButton? = null
    private var nextStudentButton: ImageButton? = null
    private var saveButton: Button? = null
    private var rawScoreKeypadFragment: RawScoreKeypadFragment? = null
    /**
     * Created once and reused: the tab callbacks attach and detach this same instance, so the data
     * it was last bound with stays in place.
     */
    private var evidenceFragment = EvidenceFragment()
    var progressBar: ProgressBar? = null
        private set
    private var bottomNavContainer: FrameLayout? = null

    /**
     * Assigning a new gradable looks up the selected student by id in it and reselects that copy,
     * so later index lookups and bindings use the new data. Nothing happens while no student is
     * selected.
     */
    private var gradable: Gradable? = null
        private set(value) {
            field = value
            value?.let {gradable ->
                selectedStudent?.let {student ->
                    gradable.getStudentWithID(student.id)?.let {
                        currentStudentDetailFragment()?.updateStudentInfo(gradable, it)
                        selectedStudent = it
                    }
                }
            }
        }

    private var listener: OnRawGraderFragmentInteractionListener? = null

    var selectedStudent: Student? = null
        set(value) {
            // Ids are compared, not instances, so reselecting the same student from a refreshed
            // gradable keeps the pending keypad score. Assigning null while a student is selected
            // still clears the score, yet the old student stays in the field because only a
            // non-null value is stored.
            if(value?.id?.toInt() != field?.id?.toInt()){
                rawScoreKeypadFragment?.newScore = null
                disableButton(saveButton)
            }
            // Moving the pager can fire onPageSelected, which assigns this student again and
            // notifies the listener.
            value?.let { student ->
                // set view pager position to student
                gradable?.sortedStudents?.indexOf(student)?.let {position ->
                    viewPager?.setCurrentItem(position, false)
                }

                gradable?.let {gradable ->
                    // update student detail and evidence fragments
                    val studentDetailFragment = currentStudentDetailFragment()
                    evidenceFragment.bindEvidenceInfo(student, gradable)
                    studentDetailFragment?.studentInfoFragment?.bindStudentInfo(student, gradable)
                    // A non-null parent means the evidence fragment is on screen. Tab 1 is then
                    // selected again on the new student's page, so the evidence tab stays open.
                    if(evidenceFragment.view?.parent != null){
                        studentDetailFragment?.tabLayout?.getTabAt(1)?.select()
                    }
                }
                rawScoreKeypadFragment?.selectedStudent = student
                attemptToEnableStudentButtons(student)
                field = student
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Throws when the argument is absent, so instances need to come from newInstance.
            this.gradable = it.getParcelable<Parcelable>(ARG_GRADABLE) as Gradable
        }
    }

    fun setListener(newListener: OnRawGraderFragmentInteractionListener) {
        this.listener = newListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_raw_score_grader,
                container, false)

        setupViewPager(view)
        // The adapter is built only if onCreate found a gradable. Otherwise it waits for
        // bindGradable.
        setupViewPageAdapter(0)
        setupBottomContainer(view)

        // setup Keypad fragment
        saveButton = view.findViewById(R.id.save_raw_score_button)
        // The keypad is looked up among the child fragments and may be null. Every use below is
        // null-safe.
        rawScoreKeypadFragment = childFragmentManager
                .findFragmentById(R.id.raw_score_grader_keypad_fragment)
                as RawScoreKeypadFragment?

        rawScoreKeypadFragment?.selectedStudent = selectedStudent
        rawScoreKeypadFragment?.setListener(this)
        disableButton(saveButton)
        // Saves only when the keypad holds a score and a student is selected.
        saveButton?.setOnClickListener {
                val score = rawScoreKeypadFragment?.newScore
                val student = selectedStudent
                if (score != null && student != null) {
                    saveRawScore(student, score)
                }
        }

        // setup save raw score progress bar and bottom nav container
        progressBar = view.findViewById(R.id.raw_grader_progress_bar)
        bottomNavContainer = view.findViewById(R.id.grader_bottom_nav_container)
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the listener so that clicks and save results arriving after detach notify no one.
        listener = null
    }

    fun bindGradable(gradable: Gradable) {
        // API callbacks may arrive off the main thread, so all view and child fragment work,
        // including the gradable setter's, is posted to the UI thread; the cast fails if the host
        // activity is of another type.
        activity?.runOnUiThread {
            this.gradable = gradable
            // A new adapter replaces the old one, and the pager stays on its current page.
            setupViewPageAdapter(viewPager?.currentItem)
            rawScoreKeypadFragment?.bindGradable(gradable)
            (activity as RawScoreGraderActivity).run {
                // The toolbar takes the title of the first assessment, or an empty title when
                // there are none.
                setToolbarTitle(gradable.assessments.firstOrNull()?.title ?: "")
                fillScaleLevelLayout(gradable)
            }
        }
    }

    private fun setupBottomContainer(view: View) {
        previousStudentButton = view.findViewById(R.id.previous_student_button)
        previousStudentButton?.setOnClickListener {
            listener?.onPreviousStudentTapped(previousStudentButton)
            // From page 0 this gives -1, so the pager does not move. The listener is still
            // notified first.
            val newPosition = (viewPager?.currentItem ?: 0) - 1
            if (newPosition >= 0)
                viewPager?.setCurrentItem(newPosition, true)
        }
        nextStudentButton = view.findViewById(R.id.next_student_button)
        nextStudentButton?.setOnClickListener {
            listener?.onNextStudentTapped(nextStudentButton)
            viewPager?.let { pager ->
                val newPosition = pager.currentItem + 1
                // With no gradable the bound is 0, so the pager never moves. Within range, the
                // page change reaches onPageSelected, which selects the student.
                if (newPosition < (gradable?.sortedStudents?.size ?: 0))
                    pager.setCurrentItem(newPosition, true)
            }
        }
        val saveButton: Button = view.findViewById(R.id.save_raw_score_button)
        saveButton.setOnClickListener{
            if(selectedStudent != null)
                listener?.onSaveScoreTapped(saveButton)
        }
    }

    private fun setupViewPager(view: View){
        viewPager = view.findViewById(R.id.raw_score_grader_view_pager)
        // Keeps two pages on each side of the current one alive.
        viewPager?.offscreenPageLimit = 2
        viewPager?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Ignores positions outside the student list, for example while no gradable is
                // bound.
                if(position >= 0 && position < (gradable?.sortedStudents?.size ?: 0)){
                    val student = gradable?.sortedStudents?.get(position)
                    selectedStudent = student
                    student?.let{listener?.onGraderSelectedStudent(it)}
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private fun setupViewPageAdapter(position: Int?){
        gradable?.let {
            viewPagerAdapter = RawStudentPageAdapter(childFragmentManager, it, this)
            viewPager?.adapter = viewPagerAdapter
            // A null position means page 0.
            viewPager?.setCurrentItem(position ?: 0, false)
        }
    }

    private fun currentStudentDetailFragment(): StudentDetailsFragment? {
        // Returns the detail page at the pager's current position, or page 0 when there is no
        // pager. The result is null when there is no adapter.
        return viewPagerAdapter?.getItem(viewPager?.currentItem ?: 0) as StudentDetailsFragment?
    }

    /**
     * Example with three students: position 2 enables previous and disables next. Position 0 does
     * the reverse. A student not in the list gives -1, which disables both. Without a gradable the
     * buttons are left as they are.
     */
    fun attemptToEnableStudentButtons(selectedStudent: Student?) {
        gradable?.sortedStudents?.let {studentList ->
            studentList.indexOf(selectedStudent).let { position ->
                if(position < (studentList.size - 1) && position >= 0)
                    enableNextButton()
                else
                    disableNextButton()
                if(position > 0)
                    enablePreviousButton()
                else
                    disablePreviousButton()
            }
        }
    }
    fun disablePreviousButton() {
        // Posted to the UI thread. It does nothing while no activity is attached.
        activity?.runOnUiThread {
            previousStudentButton?.isEnabled = false
            previousStudentButton?.setImageResource(R.drawable.ic_arrow_left_gray)
        }
    }

    fun enablePreviousButton() {
        activity?.runOnUiThread {
            previousStudentButton?.isEnabled = true
            previousStudentButton?.setImageResource(R.drawable.ic_arrow_left_orange)
        }
    }

    fun disableNextButton() {
        activity?.runOnUiThread {
            nextStudentButton?.isEnabled = false
            nextStudentButton?.setImageResource(R.drawable.ic_arrow_right_gray)
        }
    }

    fun enableNextButton() {
        activity?.runOnUiThread {
            nextStudentButton?.isEnabled = true
            nextStudentButton?.setImageResource(R.drawable.ic_arrow_right_orange)
        }
    }
    fun numberTapped(button: Button) {
        // Forwards the digit to the keypad, which reports the result back through
        // onNewScoreEntered.
        rawScoreKeypadFragment?.numberTapped(button)
    }
    override fun onNewScoreEntered(newScore: Int?) {
        // Save is enabled only while the keypad holds a score.
        if(newScore != null){
            enableButton(saveButton)
        }
        else
            disableButton(saveButton)
    }

    private fun saveRawScore(student: Student, score: Int) {
        // Without a gradable the save is dropped silently.
        val gradable = this.gradable ?: return
        activity?.showBusyView()
        APIClient.saveRawScore(score, student, gradable, object : RawScoreCallback {
            override fun onFailure(e: IOException, call: Call) {
                // On failure only the busy view is hidden. The entered score and the enabled save
                // button remain, so the user can tap save again.
                activity?.runOnUiThread {
                    activity?.hideBusyView()
                }
            }
            override fun onSuccess(score: Score) {
                activity?.runOnUiThread {
                    activity?.hideBusyView()
                    rawScoreKeypadFragment?.newScore = null
                    disableButton(saveButton)
                    gradable.run {
                        // Records the returned score against the first assessment, which has to
                        // exist because first() throws on an empty list.
                        updateScoreForStudentForAssessment(score, student, assessments.first())
                        // Reassigning the same object still runs the gradable setter, which
                        // refreshes the selected student's page.
                        this@RawScoreGraderFragment.gradable = this
                        listener?.onRawScoreSaved(this)
                        // Runs only after the local gradable has been updated and the listener
                        // notified.
                        TeacherManager.refreshTeacher(null)
                    }
                }
            }
        })
    }
    override fun onEvidenceTabSelected(evidenceFragment: EvidenceFragment) {
        // Adds this fragment's own evidence instance, not the one passed in, and only if it is not
        // already shown. commitNow attaches it at once, so the parent check in the selectedStudent
        // setter sees it straight away.
        if(this.evidenceFragment.view?.parent == null){
            childFragmentManager
                    .beginTransaction()
                    .add(R.id.raw_grader_score_container, this.evidenceFragment)
                    .commitNow()
        }
        // The bottom navigation is hidden while evidence is shown and comes back in
        // onScoreTabSelected.
        bottomNavContainer?.visibility = View.GONE
    }

    override fun onScoreTabSelected(scoreReportFragment: ScoreReportFragment, evidenceFragment: EvidenceFragment) {
        if(this.evidenceFragment.view?.parent != null){
            childFragmentManager
                    .beginTransaction()
                    .remove(this.evidenceFragment)
                    .commitNow()
        }
        bottomNavContainer?.visibility = View.VISIBLE
    }

    /**
     * Selecting the document tab leaves the evidence view and the bottom navigation as they are.
     */
    override fun onDocumentTabSelected() {
    }

    /**
     * Callbacks to the host: page selection, arrow taps, save taps and a completed save carrying
     * the updated gradable.
     */
    interface OnRawGraderFragmentInteractionListener {
        fun onGraderSelectedStudent(student: Student)
        fun onNextStudentTapped(view: View?)
        fun onPreviousStudentTapped(view: View?)
        fun onSaveScoreTapped(view: View)
        fun onRawScoreSaved(gradable: Gradable)
    }

    companion object {
        @JvmStatic
        fun newInstance(gradable: Gradable): RawScoreGraderFragment {
            val fragment = RawScoreGraderFragment()
            val args = Bundle()
            // Stored under the key that onCreate reads.
            args.putParcelable(ARG_GRADABLE, gradable)
            fragment.arguments = args
            return fragment
        }
    }
}
