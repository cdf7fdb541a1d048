/*
 * Shows one student's detail screen: a mastery pie chart, per-scale-level percentages, and
 * objective rows that expand to list their assessments. onCreate turns the classroom id and
 * student id from the arguments into objects held by TeacherManager.loggedInTeacher, and
 * onCreateView builds both lists, the chart and the header from them. A child SortMenuFragment is
 * added and removed as an overlay, and choosing an option re-sorts the objective rows. Tapping an
 * assessment fetches its gradable through APIClient, caches it in TeacherManager and opens the
 * grader activity that matches its type.
 */
package com.zalratia.teacher.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.utils.MPPointF
import com.google.android.material.snackbar.Snackbar
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.GradeActivity
import com.zalratia.teacher.grader.SortMenuFragment
import com.zalratia.teacher.helpers.ScoreToMasteryPercentages
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.MenuSortOption
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.models.StudentDetailObjectiveRow
import com.zalratia.teacher.raw_grader.RawScoreGraderActivity
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.singletons.TestIDCallback
import com.zalratia.teacher.tei_grader.TEIGradeActivity
import com.zalratia.teacher.utilities.LOG_TAG
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.showBusyView

import java.io.IOException

import okhttp3.Call

/**
 * Keys shared by newInstance, which writes the arguments, and onCreate, which reads them.
 */
private const val ARG_CLASSROOM = "classroom"
private const val ARG_STUDENT = "student"

class StudentDetailFragment : Fragment(), OnStudentDetailObjectiveRowClickInteraction,
    SortMenuFragment.OnSelectionChangedListener {

    /**
     * Null when the arguments are missing or the ids do not resolve; in that case no adapters are
     * built and both lists stay empty.
     */
    private var classroom: Classroom? = null
    private var student: Student? = null

    private var pieChart: PieChart? = null
    private var studentNameTextView: TextView? = null
    private var studentNumberTextView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var objectivesRecyclerView: RecyclerView? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var objectiveslLinearLayoutManager: LinearLayoutManager? = null

    private var percentageTextView: TextView? = null
    private var percentageProgressBar: ProgressBar? = null
    /**
     * Assigned in onCreateView; reading these lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var expandAllTextView: TextView
    private lateinit var expandAllTopImageView: ImageView
    private lateinit var expandAllBottomImageView: ImageView

    private var objectivesListAdapter: StudentDetailObjectivesListAdapter? = null
    private var progressListAdapter: StudentDetailProgressListAdapter? = null

    private lateinit var sortTextView: TextView
    private lateinit var sortBackground: View

    /**
     * Built during construction; the list holds three options, and index 0 ("Tracker View") is the
     * default.
     */
    private val sortOptions: ArrayList<SortOption> = sortOptions()
    /**
     * The initializer writes the backing field directly, but any later assignment runs this
     * setter, which touches the lateinit sortTextView, so it must happen only after onCreateView.
     */
    private var selectedSortOption: SortOption = sortOptions[0]
        set(value) {
            field = value
            sortTextView.text = value.name
        }

    private var sortMenuFragment: SortMenuFragment? = null

    private var rootView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val loggedInTeacher = TeacherManager.loggedInTeacher
            classroom = loggedInTeacher?.getClassroomWithId(it.getString(ARG_CLASSROOM)
                ?: "")
            // Bundle.getLong returns 0 when the key is absent, and the lookup is skipped when the
            // classroom did not resolve.
            student = it.getLong(ARG_STUDENT).let { id -> classroom?.getStudentWithId(id) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_student_detail, container, false)

        pieChart = view.findViewById(R.id.student_detail_pie_chart)
        studentNameTextView = view.findViewById(R.id.student_detail_student_name_text_view)
        studentNumberTextView = view.findViewById(R.id.student_detail_student_number_text_view)
        recyclerView = view.findViewById(R.id.student_detail_progress_recycler_view)
        objectivesRecyclerView = view.findViewById(R.id.student_detail_objectives_recycler_view)

        percentageTextView = view.findViewById(R.id.student_detail_progress_text_view)
        percentageProgressBar = view.findViewById(R.id.student_detail_progress_bar)
        expandAllTextView = view.findViewById(R.id.expand_all_text_view)
        expandAllTopImageView = view.findViewById(R.id.expand_all_top_image_view)
        expandAllBottomImageView = view.findViewById(R.id.expand_all_bottom_image_view)

        rootView = view.findViewById(R.id.root_view)

        val classroom = this.classroom
        val student = this.student

        // Both adapters need the resolved classroom and student; without them the RecyclerViews
        // get null adapters.
        if (classroom != null && student != null) {

            val scaleLevels = classroom.scaleLevels

            progressListAdapter = StudentDetailProgressListAdapter(scaleLevels, classroom, student)

            // The first sort uses the default option; onSelectionChanged later re-sorts with the
            // same call.
            val objectivesRows = classroom.getSortedObjectiveRowsByMasteryForStudent(selectedSortOption, student, true)

            // Passing this as the listener routes both objective-row taps and assessment taps back
            // to this fragment.
            objectivesListAdapter = StudentDetailObjectivesListAdapter(objectivesRows, classroom, student, this, requireContext())
        }

        recyclerView?.adapter = progressListAdapter
        objectivesRecyclerView?.adapter = objectivesListAdapter

        // Layout managers are created only while attached to an activity; otherwise both
        // RecyclerViews get a null layout manager.
        activity?.let {
            linearLayoutManager = LinearLayoutManager(it)
            objectiveslLinearLayoutManager = LinearLayoutManager(it)
        }
        recyclerView?.layoutManager = linearLayoutManager
        objectivesRecyclerView?.layoutManager = objectiveslLinearLayoutManager

        val sortContainer = view.findViewById<FrameLayout>(R.id.student_detail_sort_container)
        sortContainer.setOnTouchListener { v, event ->
            // consume touches so they don't reach the views underneath
            true
        }
        val sortLayout = view.findViewById<LinearLayout>(R.id.student_detail_sort_layout)
        sortLayout.setOnClickListener {
            // sortMenuFragment being non-null is the only open/closed state, so this click toggles
            // between the two.
            if (sortMenuIsOpen()) {
                closeSortMenu()
            } else {
                openSortMenu()
            }
        }

        val expandAllLayout = view.findViewById<LinearLayout>(R.id.student_detail_expand_all_layout)
        expandAllLayout.setOnClickListener {
            // A local copy lets the nullable property be smart-cast inside the click handler.
            val objectivesListAdapter = objectivesListAdapter
            if (objectivesListAdapter != null) {
                // The adapter's expandAll flag is the state: each toggle rebinds every row to it
                // and flips the label and arrows (180° while expanded).
                if (objectivesListAdapter.expandAll) {
                    objectivesListAdapter.closeAll()
                    expandAllTextView.text = resources.getString(R.string.expand_all)
                    expandAllTopImageView.rotation = 0f
                    expandAllBottomImageView.rotation = 0f
                } else {
                    objectivesListAdapter.expandAll()
                    expandAllTextView.text = resources.getString(R.string.collapse_all)
                    expandAllTopImageView.rotation = 180f
                    expandAllBottomImageView.rotation = 180f
                }
            }
        }

        // Works as a tap-to-dismiss backdrop behind the sort menu; it is shown and hidden by
        // open/closeSortMenu.
        sortBackground = view.findViewById(R.id.student_detail_sort_menu_background)
        sortBackground.setOnClickListener {
            closeSortMenu()
        }

        // Must be assigned before the first sort selection, because the selectedSortOption setter
        // writes to it.
        sortTextView = view.findViewById(R.id.student_detail_sort_text_view)

        setupPieChart()
        setupStudentInfo()

        return view
    }

    fun setupStudentInfo() {
        // If either object is missing, the header keeps its layout defaults.
        val student = this.student ?: return
        val classroom = this.classroom ?: return

        studentNameTextView?.text = student.displayName()

        studentNumberTextView?.text = resources.getString(R.string.student_id_label, student.customId)

        percentageProgressBar?.progress = classroom.studentPercentageAssessed(student)

        val scoresForStudent = classroom.getAllScoresForStudentForPercentages(student)

        val studentMasteryMap = ScoreToMasteryPercentages.getMasteryPercentagesFromScores(classroom, scoresForStudent, classroom.scaleLevels, false)

        // May be null if the map has no "total_assessed" entry; the value is passed to the string
        // format as is.
        val totalAssessedPercentageForStudent = studentMasteryMap["total_assessed"]

        percentageTextView?.text = resources.getString(R.string.percent_assessed, totalAssessedPercentageForStudent)
    }

    fun setupPieChart() {

        pieChart?.setUsePercentValues(true)

        pieChart?.description?.isEnabled = false

        // center text
        val font = ResourcesCompat.getFont(requireActivity(), R.font.open_sans_semi_bold)
        pieChart?.setCenterTextTypeface(font)
        pieChart?.setCenterTextSize(32f)

        pieChart?.centerText = generateCenterText()
        pieChart?.isDrawHoleEnabled = true

        pieChart?.setHoleColor(Color.WHITE)
        pieChart?.setTransparentCircleColor(Color.WHITE)
        pieChart?.setTransparentCircleAlpha(110)

        // Setting the hole and the translucent ring to the same radius leaves no visible ring
        // around the hole.
        pieChart?.setHoleRadius(76f)
        pieChart?.setTransparentCircleRadius(76f)

        pieChart?.isRotationEnabled = false

        pieChart?.setCenterTextOffset(0f, -4f)

        // Data is set before animateXY so the animation has slices to draw.
        setData()

        pieChart?.animateXY(800, 800)
    }

    /**
     * The text has the form "<p>%\nIN MASTERY". For p = "45", the "%" at index 2 is scaled to
     * 0.625 (20sp of 32), index 3 is the line break, and indexes 4 to the end ("IN MASTERY") are
     * scaled to 0.34375 (11sp); the digits stay at 32sp.
     */
    private fun generateCenterText(): SpannableString {
        val firstScaleLevel = classroom?.scaleLevels?.firstOrNull()

        // The percentage is taken for the first scale level; "0" is used when there is no
        // classroom.
        val percentageString = classroom?.studentPercentageStringForScaleLevel(firstScaleLevel, student) ?: "0"
        val builderString = "$percentageString%\nIN MASTERY"
        val s = SpannableString(builderString)
        s.setSpan(RelativeSizeSpan(0.625f), percentageString.length, percentageString.length + 1, 0)
        s.setSpan(RelativeSizeSpan(0.34375f), percentageString.length + 2, s.length, 0)

        return s
    }

    private fun setData() {
        val entries = ArrayList<PieEntry>()

        // Adds one entry per scale level in list order, so entry i lines up with color i built
        // below.
        classroom?.scaleLevels?.let { scaleLevels ->

            val scores = classroom?.scoreMapForStudent(student)

            for (scaleLevel in scaleLevels) {

                // A level with no scores for the student gets a count of 0, which draws as an
                // empty slice.
                val count = scores?.get(scaleLevel.id) ?: 0

                // Each entry carries an icon, but setDrawIcons(false) keeps it from being drawn.
                entries.add(PieEntry(count.toFloat(), resources.getDrawable(R.drawable.ic_logo_mark)))
            }
        }

        // This label is never seen because the legend is disabled further down.
        val set = PieDataSet(entries, "Election Results")
        set.setDrawIcons(false)
        set.sliceSpace = 0f
        set.iconsOffset = MPPointF(0f, 40f)
        set.selectionShift = 5f
        set.setDrawValues(false)

        // one color per scale level
        val colors = ArrayList<Int>()
        // Iterates the same scaleLevels list as the entries, so slice i gets level i's color, or
        // grey when the level has no color.
        this.classroom!!.scaleLevels.forEach {
            val hexColor = it.color?.hex ?: "dddddd"
            val parsedColor = Color.parseColor("#${hexColor}")
            colors.add(parsedColor)
        }

        set.setColors(colors)
        val data = PieData(set)
        pieChart?.data = data
        // Clears any highlighted slice left from earlier data.
        pieChart?.highlightValues(null)
        pieChart?.legend?.isEnabled = false
        pieChart?.invalidate()
    }

    fun openSortMenu() {
        // Guards against adding a second menu while one is already open.
        if (sortMenuFragment == null) {
            val selectedOptionIndex = indexForSortOption(selectedSortOption)
            // The menu receives a freshly built option list; the selected index is found by name.
            val sortFragment = SortMenuFragment.newInstance(sortOptions(), selectedOptionIndex)
            sortFragment.setSelectionListener(this)
            childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_down, R.anim.slide_down)
                .add(R.id.student_detail_bottom_container, sortFragment)
                .commit()
            sortMenuFragment = sortFragment

            sortBackground.visibility = View.VISIBLE
            // The backdrop starts transparent and fades in over 300 ms.
            sortBackground.alpha = 0f
            sortBackground.animate().setDuration(300).alpha(1f).withEndAction {
                sortBackground.alpha = 1f
            }.start()
        }
    }

    fun closeSortMenu() {

        val sortMenu = sortMenuFragment

        if (sortMenu != null) {
            childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_up)
                .remove(sortMenu)
                .commit()
            // Cleared right away, so sortMenuIsOpen() reports closed while the exit animation is
            // still running.
            sortMenuFragment = null

            // The backdrop becomes GONE only after the fade ends, so it keeps taking taps until
            // then.
            sortBackground.animate().setDuration(300).alpha(0f).withEndAction {
                sortBackground.visibility = View.GONE
            }.start()
        }
    }

    /**
     * forTabPosition is not read, and each call returns a new list with the same three options.
     */
    fun sortOptions(forTabPosition: Int? = null): ArrayList<SortOption> {
        val defaultSortOptions = ArrayList<SortOption>()

        defaultSortOptions.add(SortOption("Tracker View", MenuSortOption.TrackerView))
        defaultSortOptions.add(SortOption("Mastery to Remediation", MenuSortOption.MasteryToRemediation))
        defaultSortOptions.add(SortOption("Remediation to Mastery", MenuSortOption.RemediationToMastery))

        return defaultSortOptions
    }

    /**
     * Compares options by name rather than identity; for example, "Remediation to Mastery" returns
     * 2, and an unknown name returns -1.
     */
    fun indexForSortOption(option: SortOption): Int {
        var selectionIndex = -1
        for (sortOption in sortOptions) {
            if (option.name == sortOption.name) {
                selectionIndex = sortOptions.indexOf(sortOption)
                break
            }
        }
        return selectionIndex
    }

    fun sortMenuIsOpen(): Boolean = sortMenuFragment != null

    // Implement SortMenuFragment.OnSelectionChangedListener
    override fun onSelectionChanged(option: SortOption, index: Int) {
        // The assignment on the next line sets the same text through the setter; the rows are then
        // re-sorted, and an unresolved classroom gives an empty list.
        sortTextView.text = option.name
        selectedSortOption = option
        // Row expansion after re-sorting follows the adapter's expandAll flag, because
        // onBindViewHolder applies it to every row.
        objectivesListAdapter?.updateObjectives(classroom?.getSortedObjectiveRowsByMasteryForStudent(option, student, true) ?: arrayListOf())

        closeSortMenu()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onStudentDetailObjectiveClicked(
        objectiveRow: StudentDetailObjectiveRow,
        rowHolder: StudentDetailObjectiveRowHolder
    ) {

        // Only the tapped holder is toggled, and the adapter's flag is left unchanged, so a rebind
        // (recycling, re-sort, expand/collapse all) resets that row to the flag.
        rowHolder.setRowExpanded(!rowHolder.isRowExpanded())

    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    override fun onStudentDetailAssessmentClicked(assessment: Assessment) {

        // The busy view stays up until one of the callback branches hides it.
        activity?.let {
            it.showBusyView()
        }

        APIClient.getAssessmentFromAccessHash(assessment.defaultAccessHash, object : TestIDCallback {
            // On failure the busy view is hidden and nothing is shown to the user.
            override fun onFailure(e: IOException, call: Call) {
                Log.d(LOG_TAG, "Error getting gradable")
                activity?.let {
                    it.hideBusyView()
                }
            }

            override fun onSuccess(gradable: Gradable, jsonString: String, call: Call) {
                // Caching must happen before launch. The graders receive only the access hash and
                // look the gradable up from this cache.
                TeacherManager.cachedGradables[gradable.accessHash] = gradable

                // Branches are checked in order (TEI, then scannable, then raw score), and the
                // first match decides the grader; if the fragment is detached, activity is null
                // and nothing launches.
                if (gradable.isTEI) {

                    activity?.runOnUiThread {
                        val intent = Intent(context, TEIGradeActivity::class.java)
                        // All three graders receive the gradable only through this extra, which
                        // they resolve from the cache filled above.
                        intent.putExtra("gradable_access_hash", gradable.accessHash)
                        startActivity(intent)
                        activity?.let {
                            it.hideBusyView()
                        }
                    }
                } else if (gradable.isObderaScanable()) {

                    activity?.runOnUiThread {
                        val intent = Intent(context, GradeActivity::class.java)
                        intent.putExtra("gradable_access_hash", gradable.accessHash)
                        startActivity(intent)
                        activity?.let {
                            it.hideBusyView()
                        }
                    }
                } else if (gradable.isRawScoreAssessment()) {
                    activity?.runOnUiThread {
                        val intent = Intent(context, RawScoreGraderActivity::class.java)
                        intent.putExtra("gradable_access_hash", gradable.accessHash)
                        startActivity(intent)
                        activity?.let {
                            it.hideBusyView()
                        }
                    }
                }
                else {
                    // Gradables that fit none of the grader types end here with a retry message.
                    activity?.let {
                        it.hideBusyView()
                    }
                    val root = rootView

                    // rootView is null when the view was never created, and then no Snackbar is
                    // shown.
                    if (root != null) {
                        Snackbar.make(root, "There was a problem opening the assessment. Please try again.", Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    companion object {

        /**
         * Only the ids are stored, so onCreate can find the classroom and student only if they are
         * present in the logged-in teacher's data.
         */
        @JvmStatic
        fun newInstance(classroom: Classroom, student: Student) =
            StudentDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CLASSROOM, classroom.id)
                    putLong(ARG_STUDENT, student.id)
                }
            }
    }
}
