/*
 * Hosts the score report. It reads a Gradable from its arguments and sets up a 4-column grid. It
 * shows either the report list or a no-score frame, depending on whether the current student has
 * item scores or an answer to the first assessment item. View changes go through runOnUiThread, so
 * the public update methods can be called off the main thread. The adapter is created only when a
 * student first has data, and a student set before the view exists is applied again in
 * onCreateView.
 */
package com.zalratia.teacher.grader

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Student

/**
 * This is the Bundle key that newInstance writes the Gradable under and onCreate reads it from.
 */
private const val ARG_GRADEABLE = "gradeable"

/**
 * A simple [Fragment] subclass.
 * Use the [ScoreReportFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ScoreReportFragment : Fragment() {
    /**
     * It is set through setOnScoreReportInteractionListener and cleared in onDetach.
     */
    private var listener: OnScoreReportInteractionListener? = null
    var recyclerView: RecyclerView? = null
    var gradable: Gradable? = null
    /**
     * This can be set before the view exists, because the view fields are still null then, and
     * onCreateView applies it again.
     */
    private var currentStudent: Student? = null
    private var gridLayoutManager: GridLayoutManager? = null
    /**
     * This stays null until setCurrentStudent sees a student with scores or an answer; until then
     * the list has no adapter.
     */
    private var scoreReportAdapter: ScoreReportAdapter? = null
    private var noScoreView: FrameLayout? = null
    private var scoreFrameLayout: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast throws if the argument is missing or is not a Gradable, so instances should
            // come from newInstance.
            gradable = it.getParcelable<Parcelable>(ARG_GRADEABLE) as Gradable
        }
    }

    override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_score_report, container, false)
        recyclerView = view.findViewById(R.id.score_report_recycler_view)
        noScoreView = view.findViewById(R.id.score_report_no_score_frame_layout)
        scoreFrameLayout = view.findViewById(R.id.score_report_score_frame_layout)
        // The two headers and all objective rows span all 4 columns, and item cells take 1 column
        // each, giving four answers per row. With 3 objectives, positions 0 to 4 are full width.
        // The lookup reads gradable at layout time, so it follows later bindGradable calls.
        gridLayoutManager = GridLayoutManager(activity, 4).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position < 2 + (gradable?.allObjectives?.size ?: 0))
                        4
                    else
                        1
                }
            }
        }
        recyclerView?.layoutManager = gridLayoutManager
        // This applies a student that arrived before the view fields were found.
        if (currentStudent != null && gradable != null) {
            updateScoreInfo(gradable!!, currentStudent!!)
        }
        return view
    }

    fun setOnScoreReportInteractionListener(listener: OnScoreReportInteractionListener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The gradable is stored first so that setCurrentStudent checks the new gradable's scores and
     * builds any new adapter from it. If no adapter exists yet, the final update does nothing.
     */
    fun updateScoreInfo(gradable: Gradable, student: Student) {
        this.gradable = gradable
        setCurrentStudent(student)
        activity?.runOnUiThread { scoreReportAdapter?.update(student, gradable) }
    }

    fun bindStudent(student: Student) {
        setCurrentStudent(student)
    }

    /**
     * This does not refresh the view; the new gradable takes effect on the next student update or
     * layout pass.
     */
    fun bindGradable(gradable: Gradable) {
        this.gradable = gradable
    }

    private fun setCurrentStudent(value: Student?) {
        currentStudent = value
        // A null student always shows the no-score frame.
        if (value == null) {
            activity?.runOnUiThread {
                noScoreView?.visibility = View.VISIBLE
                scoreFrameLayout?.visibility = View.INVISIBLE
            }
        } else {
            val scores = gradable?.getItemScoresForStudent(value)
            val firstAssessmentItem = gradable?.assessments?.firstOrNull()?.assessmentItems?.firstOrNull()

            // If the gradable is null or its first assessment has no items, this returns without
            // touching visibility, so the previous state stays on screen.
            if (firstAssessmentItem == null) return
            val answer = gradable?.getStudentProgressAnswer(value, firstAssessmentItem)
            // Only a missing or empty score list together with no answer counts as no data; either
            // one alone is enough to show the report.
            if ((scores == null || scores.isEmpty()) && answer == null) {
                activity?.runOnUiThread {
                    noScoreView?.visibility = View.VISIBLE
                    scoreFrameLayout?.visibility = View.INVISIBLE
                }

            } else {
                // The blocks run in the order they are queued, so the update below sees the
                // adapter created here whenever gradable is not null.
                if (scoreReportAdapter == null) {
                    activity?.runOnUiThread {
                        gradable?.let{ scoreReportAdapter = ScoreReportAdapter(it, value) }
                        recyclerView?.adapter = scoreReportAdapter
                    }
                }
                activity?.runOnUiThread {
                    noScoreView?.visibility = View.GONE
                    scoreFrameLayout?.visibility = View.VISIBLE
                    scoreReportAdapter?.update(value)
                }
            }

        }
    }

    /**
     * Listener set through [setOnScoreReportInteractionListener].
     */
    interface OnScoreReportInteractionListener

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ScoreReportFragment.
         */
        @JvmStatic
        fun newInstance(gradable: Gradable) =
            ScoreReportFragment().apply {
                // The Gradable goes into the arguments Bundle as a Parcelable, which onCreate
                // reads back.
                arguments = Bundle().apply {
                    putParcelable(ARG_GRADEABLE, gradable)
                }
            }
    }
}
