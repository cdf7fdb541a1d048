/*
 * Shows a classroom's objectives and its students in one RecyclerView. A tab bar picks which of
 * the two adapters is shown, and a slide-in child SortMenuFragment picks the order. The classroom
 * is looked up by the id from the arguments through TeacherManager each time it is needed, so the
 * fragment keeps no copy of it. updateUI rebuilds both adapters when the view is created and on
 * each resume, and onResume then re-applies selectedSortOption through onSelectionChanged, the
 * same method the sort menu calls back into. Row clicks from either adapter push a detail fragment
 * into the activity's main container.
 */
package com.zalratia.teacher.main

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.SortMenuFragment
import com.zalratia.teacher.models.Benchmark
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.MenuSortOption
import com.zalratia.teacher.models.Objective
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.addFragment

/**
 * A simple [Fragment] subclass.
 */
class ObjectivesListFragment : Fragment(),
        OnObjectiveRowClickInteraction,
        OnClassroomStudentRowClickInteraction,
        SortMenuFragment.OnSelectionChangedListener {

    private var classroomId = ""
    private var recyclerView: RecyclerView? = null
    private var listTabLayout: TabLayout? = null
    private var objectivesAdapter: ObjectivesListAdapter? = null
    private var studentsAdapter: ClassroomStudentsListAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var sortMenuFragment: SortMenuFragment? = null
    /**
     * Built when the fragment is constructed, while listTabLayout is still null, so sortOptions()
     * falls back to position 0 and this list always holds the three objective options; it only
     * seeds selectedSortOption and the index passed in onResume.
     */
    private val sortOptions = sortOptions()
    /**
     * The setter keeps the sort label in step with the option. The initial value is written
     * straight to the backing field without running the setter, so the lateinit sortTextView is
     * not touched before onCreateView assigns it.
     */
    private var selectedSortOption: SortOption = sortOptions[0]
        set(value) {
            field = value
            sortTextView.text = value.name
        }
    private lateinit var sortTextView: TextView
    private lateinit var sortBackground: View
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            classroomId = it.getString(ARG_CLASSROOM_ID) ?: ""
        }
    }

    /**
     * Throws NullPointerException when no teacher is logged in or the teacher has no classroom
     * with classroomId. That includes the empty id left when no arguments were given.
     */
    val classroom: Classroom
    get() {
        val loggedInTeacher = TeacherManager.loggedInTeacher
        val classroom = loggedInTeacher?.getClassroomWithId(classroomId)
        return classroom!!
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the adapters, then re-applies the current sort to them on each resume.
        updateUI()
        onSelectionChanged(selectedSortOption, sortOptions.indexOf(selectedSortOption))
    }

    /**
     * Rebuilds both adapters from the current classroom and shows the one of the selected tab.
     */
    fun updateUI() {
        val classroom = this.classroom
        objectivesAdapter = ObjectivesListAdapter(classroom, this)
        studentsAdapter = ClassroomStudentsListAdapter(classroom, this)
        activity?.let {
            // When activity is null the previous layout manager, or null, is kept.
            linearLayoutManager = LinearLayoutManager(it)
        }
        // On the call from onCreateView, listTabLayout has not been found yet, so the elvis
        // default of 0 makes the objectives adapter the first one shown.
        recyclerView?.adapter = if ((listTabLayout?.selectedTabPosition ?: 0) == 0) objectivesAdapter else studentsAdapter
        recyclerView?.layoutManager = linearLayoutManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_objectives_list, container, false)
        sortTextView = view.findViewById(R.id.objectives_list_sort_text_view)
        recyclerView = view.findViewById(R.id.objectives_list_recycler_view)
        // Runs before listTabLayout is assigned below, so the first adapter is always the
        // objectives one.
        updateUI()
        listTabLayout = view.findViewById(R.id.objectives_list_tab_layout)
        listTabLayout?.addOnTabSelectedListener(object:TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            // Swaps in the other prebuilt adapter and resets the label to the first option of the
            // new tab. No sort is applied to the adapter here; that happens on the next menu
            // selection or resume.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.position == 0) {
                    recyclerView?.adapter = objectivesAdapter
                    objectivesAdapter?.notifyDataSetChanged()
                } else {
                    recyclerView?.adapter = studentsAdapter
                    studentsAdapter?.notifyDataSetChanged()
                }
                selectedSortOption = this@ObjectivesListFragment.sortOptions(tab?.position)[0]
            }

        })

        view.findViewById<FrameLayout>(R.id.objectives_list_sort_layout)
                .setOnClickListener {
                    // The menu counts as open exactly while sortMenuFragment is non-null.
                    if (sortMenuIsOpen()) {
                        closeSortMenu()
                    } else {
                        openSortMenu()
                    }
                }

        sortBackground = view.findViewById(R.id.objectives_list_sort_menu_background)
        // Tapping the dimmed background outside the menu closes it.
        sortBackground.setOnClickListener {
            closeSortMenu()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * The activity is cast to MainActivity, so any other host, or a detached fragment, throws
     * here.
     */
    override fun onObjectiveClicked(objective: Objective) {
        val classroom = this.classroom
        // Re-reads the objective by id from the current classroom, so the detail screen gets the
        // classroom's own instance; if the id is not found, the click does nothing.
        val objective = classroom.getObjectiveWithID(objective.id)
        if (objective != null) {
            val objectiveDetailFragment = ObjectiveDetailFragment()
            objectiveDetailFragment.bindObjectiveInfo(objective, classroom)
            (activity as MainActivity).addFragment(objectiveDetailFragment, R.id.main_fragment_container, true)
        }
    }

    override fun onBenchmarkClicked(benchmark: Benchmark) {
        val classroom = this.classroom
        val benchmarkDetailFragment = BenchmarkDetailFragment()
        benchmarkDetailFragment.bindBenchmarkInfo(benchmark, classroom)
        (activity as MainActivity).addFragment(benchmarkDetailFragment, R.id.main_fragment_container, true)
    }

    override fun onRowClicked(student: Student) {
        val classroom = this.classroom
        val studentDetailFragment = StudentDetailFragment.newInstance(classroom, student)
        (activity as MainActivity).addFragment(studentDetailFragment, R.id.main_fragment_container, true)
    }

    fun openSortMenu() {
        if (sortMenuFragment == null) {
            // Options and the highlighted index come from the currently selected tab. For example,
            // with the students tab selected and "Z - A" chosen, the menu gets four options and
            // index 1.
            val sortMenuFragment = SortMenuFragment.newInstance(sortOptions(),
                    indexForSortOption(selectedSortOption))
            sortMenuFragment.setSelectionListener(this)
            childFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_down, R.anim.slide_down)
                    .add(R.id.objectives_list_bottom_container, sortMenuFragment)
                    .commit()
            this.sortMenuFragment = sortMenuFragment
            sortBackground.visibility = View.VISIBLE
            // Reset to transparent so the 300 ms fade always starts from 0, even if an earlier
            // fade-out was cut short.
            sortBackground.alpha = 0f
            sortBackground.animate()
                    .setDuration(300)
                    .alpha(1f)
                    .withEndAction { sortBackground.alpha = 1f }
                    .start()
        }
    }

    fun closeSortMenu() {
        sortMenuFragment?.let { sortMenu ->
            childFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_up)
                    .remove(sortMenu)
                    .commit()
            // Cleared before the fade ends, so sortMenuIsOpen is already false during the 300 ms
            // fade-out, and a tap then opens a new menu.
            sortMenuFragment = null
            sortBackground.animate()
                    .setDuration(300)
                    .alpha(0f)
                    .withEndAction { sortBackground.visibility = View.GONE }
                    .start()
        }
    }

    fun sortOptions(forTabPosition: Int? = null): ArrayList<SortOption> {
        val sortOptions = ArrayList<SortOption>()
        // An explicit position wins, then the selected tab, then 0. Every position other than 0
        // yields the four student options.
        val position = forTabPosition ?: (listTabLayout?.selectedTabPosition ?: 0)
        if (position == 0) {
            sortOptions.add(SortOption("Tracker View", MenuSortOption.TrackerView))
            sortOptions.add(SortOption("Mastery to Remediation", MenuSortOption.MasteryToRemediation))
            sortOptions.add(SortOption("Remediation to Mastery", MenuSortOption.RemediationToMastery))
        } else {
            sortOptions.add(SortOption("A - Z", MenuSortOption.AtoZ))
            sortOptions.add(SortOption("Z - A", MenuSortOption.ZtoA))
            sortOptions.add(SortOption("ID Ascending", MenuSortOption.IDAsending))
            sortOptions.add(SortOption("ID Descending", MenuSortOption.IDDescending))
        }
        return sortOptions
    }

    /**
     * Matches by name against the options of the selected tab; an option of neither gives -1.
     */
    fun indexForSortOption(option: SortOption): Int {
        val sortOptions = sortOptions()
        sortOptions.forEach {
            // With the students tab selected, an option named "Z - A" returns 1, while any
            // objective option returns -1.
            if (option.name == it.name) {
                return sortOptions.indexOf(it)
            }
        }
        return -1
    }

    fun sortMenuIsOpen(): Boolean {
        return sortMenuFragment != null
    }

    override fun onSelectionChanged(option: SortOption, index: Int) {
        sortTextView.text = option.name
        selectedSortOption = option
        val classroom = this.classroom
        // Branches on the selected tab, not on the option. An option that belongs to the other tab
        // falls into that branch's else and only changes the label before the menu closes.
        if (listTabLayout?.selectedTabPosition == 0) {
            when (option.option) {
                MenuSortOption.TrackerView -> {
                    // Passes null for both lists to the adapter.
                    objectivesAdapter?.updateObjectives(null, null)
                }

                MenuSortOption.MasteryToRemediation -> {
                    // Mastery to remediation passes false to getSortedObjectivesByMastery and the
                    // reverse order passes true. Benchmarks are fetched with true in both cases.
                    objectivesAdapter?.updateObjectives(
                            classroom.getSortedObjectivesByMastery(false),
                            classroom.getSortedBenchmarks(true)
                    )
                }

                MenuSortOption.RemediationToMastery -> {
                    objectivesAdapter?.updateObjectives(
                            classroom.getSortedObjectivesByMastery(true),
                            classroom.getSortedBenchmarks(true)
                    )
                }

                else -> {}
            }
        } else {
            when (option.option) {
                MenuSortOption.AtoZ -> {
                    // A null result from the classroom becomes an empty list, so the adapter
                    // always receives a list.
                    studentsAdapter?.updateStudents(classroom.getSortedStudents(true) ?: ArrayList())
                }
                MenuSortOption.ZtoA -> {
                    studentsAdapter?.updateStudents(classroom.getSortedStudents(false) ?: ArrayList())
                }
                MenuSortOption.IDAsending -> {
                    studentsAdapter?.updateStudents(classroom.getSortedStudentsByID(true) ?: ArrayList())
                }
                MenuSortOption.IDDescending -> {
                    studentsAdapter?.updateStudents(classroom.getSortedStudentsByID(false) ?: ArrayList())
                }
                else -> {}
            }
        }
        // Does nothing when the menu is already closed, as when onResume calls this method.
        closeSortMenu()
    }

    companion object {
        /**
         * Creates a new instance of this fragment for the given classroom.
         */
        @JvmStatic
        fun newInstance(classroom: Classroom): ObjectivesListFragment {
            val fragment = ObjectivesListFragment()
            val args = Bundle()
            // Only the id is stored, and the classroom getter resolves it again through
            // TeacherManager on each access.
            args.putString(ARG_CLASSROOM_ID, classroom.id)
            fragment.arguments = args
            return fragment
        }
    }
}

/**
 * Bundle key shared by newInstance, which writes it, and onCreate, which reads it.
 */
private const val ARG_CLASSROOM_ID = "classroom_id"
