/*
 * Shows one objective of a classroom: its title, short description, assessment count, a bar of
 * per-scale-level counts and a list of its assessments. Only the classroom id and objective id are
 * stored; the classroom and objective getters look them up in TeacherManager on every access, so
 * each refresh reads current data. updateUI rebuilds the list adapter and the bar, and runs from
 * onCreateView, onResume and bindObjectiveInfo. A speed dial action opens raw score creation. The
 * returned assessment is added to the classroom and the list is refreshed. The new assessment then
 * goes to the host activity through OnFragmentInteractionListener.
 */
package com.zalratia.teacher.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import com.zalratia.teacher.R
import com.zalratia.teacher.create_raw_score.CreateRawScoreActivity
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Objective
import com.zalratia.teacher.objective_description.ObjectiveDescriptionActivity
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.toPixels
import java.util.Date

private const val ARG_CLASSROOM_ID = "classroom_id"
private const val ARG_OBJECTIVE_ID = "objective_id"
/**
 * Request code that onActivityResult checks to recognise the result of the raw score screen.
 */
private const val CREATE_RAW_SCORE_ASSESSMENT_REQUEST = 750

class ObjectiveDetailFragment : Fragment(), OnObjectiveDetailRowClickInteraction {


    private var classroomIdString: String = ""
    private var objectiveId: Long = 0

    private var listener: OnFragmentInteractionListener? = null

    private var recyclerView: RecyclerView? = null
    private var progressLayout: LinearLayout? = null
    private var titleTextView: TextView? = null
    private var countTextView: TextView? = null
    private var descriptionTextView: TextView? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var objectiveDetailListAdapter: ObjectiveDetailListAdapter? = null

    private var speedDialView : SpeedDialView? = null

    /**
     * Resolved on every access with no caching, and throws if no teacher is logged in or the
     * lookup returns null.
     */
    val classroom: Classroom
        get() = TeacherManager.loggedInTeacher?.getClassroomWithId(classroomIdString)!!

    /**
     * Also resolved on every access, so it follows any id change made by bindObjectiveInfo.
     */
    val objective: Objective
        get() = classroom.getObjectiveWithID(objectiveId)!!

    // Assessments for the objective, oldest first (undated last), then by title
    val sortedAssessments: List<Assessment>
        get() {
            // A null givenOn is replaced by the largest possible Date, so undated items compare
            // after all dated ones. Equal dates fall back to titles, with a null title treated as
            // "". For example, two undated items titled "B" and null sort null first.
            return classroom.getAssessmentsForObjective(objective).sortedWith(Comparator { o1, o2 ->
                var o1Date = o1.givenOn
                var o2Date = o2.givenOn

                if (o1Date == null) {
                    o1Date = Date(java.lang.Long.MAX_VALUE)
                }

                if (o2Date == null) {
                    o2Date = Date(java.lang.Long.MAX_VALUE)
                }

                var comparison = o1Date.compareTo(o2Date)

                if (comparison == 0) {
                    val o1Title = if (o1.title == null) "" else o1.title
                    val o2Title = if (o2.title == null) "" else o2.title

                    comparison = o1Title!!.compareTo(o2Title!!)
                }

                comparison
            })
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing objective id reads as 0, the Bundle.getLong default.
            classroomIdString = it.getString(ARG_CLASSROOM_ID) ?: ""
            objectiveId = it.getLong(ARG_OBJECTIVE_ID)
        }
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the screen each time the fragment returns to the foreground, such as after the
        // description or raw score activity closes.
        updateUI()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_objective_detail, container, false)

        recyclerView = view.findViewById(R.id.objective_detail_recycler_view)
        titleTextView = view.findViewById(R.id.objective_detail_title_text_view)
        countTextView = view.findViewById(R.id.assessment_detail_assesment_count_text_view)
        descriptionTextView = view.findViewById(R.id.objective_detail_descriiption_text_view)
        progressLayout = view.findViewById(R.id.objective_detail_progress_linear_layout)

        // The layout manager is only set when the fragment has an activity at this point.
        activity?.let {
            linearLayoutManager = LinearLayoutManager(it)
            recyclerView?.layoutManager = linearLayoutManager
        }

        // These locals are captured by the click listener below, so the description screen shows
        // the objective resolved here, even after bindObjectiveInfo switches ids.
        val objective = objective
        val classroom = classroom

        objectiveDetailListAdapter = ObjectiveDetailListAdapter(sortedAssessments, classroom, this)

        titleTextView?.text = objective.name

        val more = view.findViewById<TextView>(R.id.moreTextViewObjectiveDetail)
        more.setOnClickListener {
            val intent = Intent(activity, ObjectiveDescriptionActivity::class.java)
            intent.putExtra("objective_name", objective.name)
            intent.putExtra("objective_description", objective.description)
            intent.putExtra("objective_color", classroom.getColorForObjective(objective))
            startActivity(intent)
        }
        setupSpeedDialView(view)
        // Fills the views right away; onResume calls it again later.
        updateUI()

        return view
    }

    fun setupProgressView() {
        val classroom = classroom
        val scoreMap = classroom.scaleLevelScoreMapForObjective(objective)

        val params = progressLayout?.layoutParams

        // The bar is 24 units wide per scale level, converted by toPixels. For example, 5 levels
        // give 120 before conversion.
        params?.width = ((classroom.scaleLevels.size * 24).toPixels())
        // Cleared first so repeated calls replace the segments instead of appending more.
        progressLayout?.removeAllViews()

        for (i in 0 .. classroom.scaleLevels.size - 1) {

            val sl = classroom.scaleLevels[i]

            val scaleRect = FrameLayout(progressLayout!!.context)
            // A zero width with weight 1 gives every level an equal share of the bar.
            val scaleRectParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleRectParams.weight = 1F

            scaleRect.layoutParams = scaleRectParams

            val textView = TextView(scaleRect.context)

            val textViewParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textViewParams.gravity = Gravity.CENTER

            textView.layoutParams = textViewParams
            // Each segment shows the map entry for its level id.
            textView.text = scoreMap[sl.id].toString()
            textView.setTextColor(Color.WHITE)

            scaleRect.addView(textView)

            // Grey fallback, used when a level has no color; the "#" is added when it is parsed.
            var color = "dddddd"

            // The first segment gets the left-rounded drawable and the last gets the right-rounded
            // one, each tinted with SRC_ATOP. Middle segments get a flat color. With a single
            // level only the first branch runs, so its right side stays square.
            if (i == 0) {
                val drawable = scaleRect.context.resources.getDrawable(R.drawable.left_rounded_rect)
                if (drawable != null) {
                    color = sl.color?.hex ?: color
                    drawable.setColorFilter(Color.parseColor("#$color"), PorterDuff.Mode.SRC_ATOP)
                }

                scaleRect.background = drawable
            }
            else if (i == classroom.scaleLevels.size - 1) {
                val drawable = scaleRect.context.resources.getDrawable(R.drawable.right_rounded_rect)
                if (drawable != null) {
                    color = sl.color?.hex ?: color
                    drawable.setColorFilter(Color.parseColor("#$color"), PorterDuff.Mode.SRC_ATOP)
                }

                scaleRect.background = drawable
            }
            else {
                color = sl.color?.hex ?: color
                scaleRect.setBackgroundColor(Color.parseColor("#$color"))
            }

            progressLayout?.addView(scaleRect)
        }

    }

    fun updateUI() {
        val classroom = classroom
        val objective = objective
        objectiveDetailListAdapter = ObjectiveDetailListAdapter(sortedAssessments, classroom, this)
        recyclerView?.adapter = objectiveDetailListAdapter
        titleTextView?.text = objective.name

        val assessments = classroom.getAssessmentsForObjective(objective)
        // Counts the unsorted list, which has the same size as the sorted one.
        countTextView?.text = "(" + assessments?.size + ")"

        descriptionTextView?.text = objective.shortDescription

        setupProgressView()
    }

    fun setupSpeedDialView(view: View?) {

        // Needs an attached activity; the !! throws otherwise.
        val primaryColor = activity!!.resources!!.getColor(R.color.primaryButtonBackground)
        val labelBackgroundColor = activity!!.resources!!.getColor(R.color.fabLabelBackground)

        var speedDialView: SpeedDialView? = null

        if (view != null) {
            speedDialView = view.findViewById(R.id.objective_detail_floating_button)
        }

        val newRawScore : SpeedDialActionItem = SpeedDialActionItem
                .Builder(R.id.fab_raw_score, R.drawable.ic_assessments_white_24)
                .setFabBackgroundColor(primaryColor)
                .setLabelBackgroundColor(labelBackgroundColor)
                .setLabel("Raw Score")
                .create()

        speedDialView?.addActionItem(newRawScore)

        speedDialView?.setOnActionSelectedListener { actionItem ->
            when(actionItem.id) {
                R.id.fab_raw_score -> createRawScoreSelected()
            }

            // False is returned for every action, including ids with no case here.
            false
        }

        // Kept in the field only after the action item and listener are set up.
        this.speedDialView = speedDialView

    }

    fun createRawScoreSelected() {
        activity?.runOnUiThread {
            val intent = Intent(context, CreateRawScoreActivity::class.java)

            val classroom = classroom
            val objective = objective

            // The intent carries only ids, so the classroom object is placed in
            // TeacherManager.cachedClassrooms under the same id just before the launch.
            TeacherManager.cachedClassrooms[classroom.id] = classroom

            intent.putExtra("classroom_id",classroom.id)
            intent.putExtra("objective_id",objective.id)
            startActivityForResult(intent, CREATE_RAW_SCORE_ASSESSMENT_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CREATE_RAW_SCORE_ASSESSMENT_REQUEST && resultCode == AppCompatActivity.RESULT_OK) {
            // The result is null when the extra is absent, and then nothing below runs.
            val assessment = data?.extras?.get("assessment") as Assessment?

            assessment?.let {
                val classroom = classroom
                // This mutates the shared classroom object, so sortedAssessments can pick the new
                // item up. If assessments is null, nothing is added, but the refresh and callback
                // still run.
                classroom.assessments?.add(assessment)

                // Only the list is refreshed here; the count and bar are redrawn by updateUI.
                objectiveDetailListAdapter?.update(sortedAssessments)

                // Sends the new assessment to the host as if its row had been tapped.
                onAssessmentClicked(assessment)
            }
        }
    }

    fun bindObjectiveInfo(objective: Objective, classroom: Classroom) {
        // The getters resolve the new ids on their next access.
        classroomIdString = classroom.id
        objectiveId = objective.id

        // Posted to the UI thread so callers on other threads can use it. Without an activity,
        // nothing is redrawn until onResume.
        activity?.runOnUiThread {
            updateUI()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is only set when the host implements the interface; otherwise row clicks
        // are dropped.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onAssessmentClicked(assessment: Assessment) {
        listener?.onAssessmentSelected(assessment)
    }

    interface OnFragmentInteractionListener {
        fun onAssessmentSelected(assessment: Assessment)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ObjectiveDetailFragment.
         */
        @JvmStatic
        fun newInstance(classroom: Classroom, objective: Objective): ObjectiveDetailFragment {
            val fragment = ObjectiveDetailFragment()
            val args = Bundle()
            // Only ids go into the arguments, and onCreate reads them back.
            args.putString(ARG_CLASSROOM_ID, classroom.id)
            args.putLong(ARG_OBJECTIVE_ID, objective.id)
            fragment.arguments = args
            return fragment
        }
    }
}
