/*
 * Hosts a student's detail screen: a student info pane, a score report pane and a tab bar that
 * switches the bottom container between the score report, an evidence list and, for some
 * assessments, a document view. newInstance assigns the student and gradable directly to fields.
 * onCreateView finds the two child fragments in the layout, wires up the tabs and pushes the
 * current data into both panes. Every tab change is reported to the interaction listener. While
 * automaticallyHandleFragments is true, the fragment also adds or removes the evidence fragment
 * itself.
 */
package com.zalratia.teacher.grader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.zalratia.teacher.R
import com.zalratia.teacher.models.AssessmentType
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Student

private const val ARG_STUDENT = "student"
private const val ARG_GRADABLE = "gradable"

class StudentDetailsFragment
    : Fragment() {

    var student: Student? = null
    var gradable: Gradable? = null
    private var listener: OnStudentDetailFragmentInteractionListener? = null
    var tabLayout: TabLayout? = null
    var progressBar: ProgressBar? = null
    var scoreReportFragment: ScoreReportFragment? = null
    var studentInfoFragment: StudentInfoFragment? = null
    // A single evidence fragment is created up front and reused on every Evidence tab visit, which
    // is what the isAdded check below depends on.
    var evidenceFragment: EvidenceFragment = EvidenceFragment()
    // When false, adding and removing the evidence fragment is left to the listener, and the tabs
    // only report selections.
    var automaticallyHandleFragments: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    fun setInteractionListener(listener: OnStudentDetailFragmentInteractionListener) {
        this.listener = listener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_student_details, container, false)

        // The child fragments are declared in the inflated layout and looked up here; either may
        // be null, so every later use goes through a safe call.
        studentInfoFragment = childFragmentManager.findFragmentById(R.id.grader_student_info_fragment) as StudentInfoFragment?
        scoreReportFragment = childFragmentManager.findFragmentById(R.id.grader_score_report_fragment) as ScoreReportFragment?
        studentInfoFragment?.retainInstance = true
        scoreReportFragment?.retainInstance = true

        progressBar = root.findViewById(R.id.grader_progress_bar)
        tabLayout = root.findViewById(R.id.grader_tab_layout)

        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.position == 0) { //Score Tab Selected
                    // With no score report fragment, a Score tab selection does nothing: evidence
                    // stays in place and the listener is not called.
                    val scoreFragment = scoreReportFragment ?: return

                    if (automaticallyHandleFragments) {
                        // commitNow applies the removal at once, before the listener below runs.
                        childFragmentManager.beginTransaction()
                                .remove(evidenceFragment)
                                .commitNow()
                    }

                    listener?.onScoreTabSelected(scoreFragment, evidenceFragment)
                } else if (tab?.position == 1) { //Evidence Tab Selected
                    val scoreFragment = scoreReportFragment ?: return

                    // The evidence fragment is rebound on each Evidence selection, so it reflects
                    // whatever student and gradable are set at that moment.
                    if (student != null && gradable != null) {
                        evidenceFragment.bindEvidenceInfo(student!!, gradable!!)
                    }

                    // The document tab does not remove it, so it may still be added.
                    if (automaticallyHandleFragments && !evidenceFragment.isAdded) {
                        childFragmentManager.beginTransaction()
                                .add(R.id.grader_bottom_fragment_container, evidenceFragment)
                                .commitNow()
                    }

                    listener?.onEvidenceTabSelected(evidenceFragment)
                } else { // Score Document Tab Selected
                    listener?.onDocumentTabSelected()
                }
            }
        })

        // The Document tab is added only when the first assessment's types are known and do not
        // contain RawScore. A null gradable, an empty assessment list or null types make the
        // comparison null rather than false, so no tab is added. For example, types [RawScore]
        // give true, so no tab is added.
        if (gradable?.assessments?.firstOrNull()?.getAssessmentType()?.contains(AssessmentType.RawScore) == false)
            tabLayout?.addTab(tabLayout?.newTab()?.setText(R.string.document) as TabLayout.Tab)

        // Data set by newInstance reaches the panes only once the views exist. Later changes need
        // an explicit call to updateStudentInfo.
        if (student != null && gradable != null)
            updateStudentInfo(gradable!!, student!!)

        return root
    }

    // Forwards the data to both child panes without changing this fragment's own student and
    // gradable fields; a pane missing from the layout is skipped.
    fun updateStudentInfo(gradable: Gradable, student: Student) {
        scoreReportFragment?.updateScoreInfo(gradable, student)
        studentInfoFragment?.bindStudentInfo(student, gradable)
    }

    interface OnStudentDetailFragmentInteractionListener {
        fun onScoreTabSelected(scoreReportFragment: ScoreReportFragment, evidenceFragment: EvidenceFragment)
        fun onEvidenceTabSelected(evidenceFragment: EvidenceFragment)
        fun onDocumentTabSelected()
    }

    companion object {

        @JvmStatic
        fun newInstance(student: Student, gradable: Gradable) =
                StudentDetailsFragment().apply {
                    // The bundle stays empty; the student and gradable are assigned straight to
                    // the fields.
                    arguments = Bundle()
                    this.student = student
                    this.gradable = gradable
                }
    }
}
