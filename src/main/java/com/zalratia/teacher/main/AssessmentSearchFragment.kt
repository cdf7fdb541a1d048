/*
 * Shows the logged-in teacher's assessments in a list that can be filtered by typing and reordered
 * through a slide-down sort menu, and hands the chosen assessment to the host activity.
 * onCreateView builds the list and adapter, wires the search box and sort controls, then applies
 * the first sort option. The search listener and onSelectionChanged both rebuild a list from
 * teacher.allAssessmentsForSearch() and push it through listAdapter.update. sortMenuFragment
 * doubles as the open flag for the menu and is set only by openSortMenu and closeSortMenu. Tapping
 * a row loads the full gradable over the network, caches it in TeacherManager and reports its
 * first assessment to the listener.
 */
package com.zalratia.teacher.main

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.SortMenuFragment
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.AssessmentSearchWrapper
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.MenuSortOption
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.singletons.TestIDCallback
import com.zalratia.teacher.utilities.LOG_TAG
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.showBusyView
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import okhttp3.Call

private const val ARG_TEACHER = "teacher"

class AssessmentSearchFragment : Fragment(), OnAssessmentSearchRowClickInteraction, SortMenuFragment.OnSelectionChangedListener {
    private var teacher: Teacher? = null
    private var listener: OnFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var sortTextView: TextView
    private var linearLayoutManager: LinearLayoutManager ? = null
    private var sortMenuFragment: SortMenuFragment? = null
    private lateinit var sortBackground: View
    /**
     * Built once per fragment; selectedSortOption and indexForSortOption refer to this list, and
     * index 0 (Assessment Name) is the default.
     */
    private val sortOptions = sortOptions()
    private var selectedSortOption = sortOptions[0]
    internal var listAdapter: AssessmentSearchListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The teacher comes from TeacherManager.loggedInTeacher, not from the bundle; newInstance
        // always sets an empty bundle, so this runs, and bindTeacher can replace the teacher
        // later.
        if (arguments != null) {
            this.teacher = TeacherManager.loggedInTeacher
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_assessment_search, container, false)

        recyclerView = rootView.findViewById(R.id.assessment_search_recycler_view)
        sortTextView = rootView.findViewById(R.id.assessment_search_sort_text_view)

        linearLayoutManager = LinearLayoutManager(activity as Context)
        recyclerView?.layoutManager = linearLayoutManager

        // With no teacher the adapter is never created, so every later listAdapter?.update call
        // does nothing.
        this.teacher?.let {
            listAdapter = AssessmentSearchListAdapter(it.allAssessmentsForSearch(), this)
            recyclerView?.adapter = listAdapter
            listAdapter?.notifyDataSetChanged()
        }

        // The whole sort header toggles the menu, and sortMenuIsOpen only checks whether a menu
        // fragment is held.
        rootView.findViewById<FrameLayout>(R.id.assessment_search_sort_layout).setOnClickListener {
            if (sortMenuIsOpen()) {
                closeSortMenu()
            } else {
                openSortMenu()
            }
        }

        sortBackground = rootView.findViewById(R.id.assessment_search_sort_menu_background)

        // Tapping the dimmed backdrop outside the menu closes it.
        sortBackground.setOnClickListener {
            closeSortMenu()
        }

        setupSearchView(rootView)

        // Applies the default sort at start. This must come after the sortTextView lookup because
        // onSelectionChanged writes to that lateinit field. Its closeSortMenu call does nothing
        // here, since no menu is open yet.
        sortTextView.text = sortOptions[0].name
        this.selectedSortOption = sortOptions[0]
        this.onSelectionChanged(selectedSortOption, selectedIndex = 0)


        return rootView
    }


    private fun setupSearchView(rootView: View) {

        // Captured once when the listener is built, so a teacher set later with bindTeacher is not
        // seen by searches.
        val teacher = this.teacher

        rootView.findViewById<SearchView>(R.id.search_view).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextChange(searchText: String?): Boolean {
                // Each change re-filters the teacher's full list rather than the rows on screen,
                // so deleting characters widens the results again. The filtered list keeps the
                // order allAssessmentsForSearch returns. For example, typing "quiz" matches a row
                // titled "Unit 2 Quiz".
                searchText?.let {

                    val filteredAssessments = ArrayList<AssessmentSearchWrapper>()

                    teacher!!.allAssessmentsForSearch().forEach {
                        // The search text is matched literally, case-insensitively
                        val regex = Regex(Regex.escape(searchText), RegexOption.IGNORE_CASE)
                        // rowTitle is the only text searched; tracker and standard text are not
                        // matched.
                        if (regex.containsMatchIn(it.rowTitle())) filteredAssessments.add(it)
                    }
                    listAdapter?.update(filteredAssessments)
                }
                // Returning false leaves the SearchView's default handling in place, and
                // submitting does nothing extra either.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
    }

    fun bindTeacher(teacher: Teacher) {
        this.teacher = teacher
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Shows the busy overlay, then fetches the gradable by the wrapper's access hash.
     */
    override fun onAssessmentClicked(assessmentWrapper: AssessmentSearchWrapper) {
        activity?.showBusyView()
        APIClient.getAssessmentFromAccessHash(
            accessHash = assessmentWrapper.accessHash(),
            testIDCallback = object : TestIDCallback {
                override fun onSuccess(gradable: Gradable, jsonString: String, call: Call) {
                    // Caches the gradable in TeacherManager under its accessHash, then passes only
                    // the first of its assessments to the listener.
                    TeacherManager.cachedGradables.put(gradable.accessHash, gradable)
                    listener?.onAssessmentSelected(gradable.assessments.first())
                }
                override fun onFailure(e: IOException, call: Call) {
                    Log.d(this.LOG_TAG, "Error getting gradable")
                    activity?.apply {
                        // The toast and the busy-view change are posted with runOnUiThread,
                        // because view work must happen on the main thread and the callback may
                        // arrive on another.
                        runOnUiThread {
                            Toast.makeText(
                                this@AssessmentSearchFragment.activity as Context,
                                "There was an error getting the assessment. Please Try again. ",
                                Toast.LENGTH_LONG
                            ).show()
                            activity?.hideBusyView()
                        }
                    }
                }
            }
        )
    }

    /**
     * Implemented by the host activity to be told which assessment was loaded.
     */
    interface OnFragmentInteractionListener {
        fun onAssessmentSelected(assessment: Assessment)
    }

    /**
     * Stores the choice, then sorts a list taken from the teacher by the chosen key. The list is
     * empty when there is no teacher. It then shows the result and closes the menu. Text keys are
     * compared case-insensitively.
     */
    override fun onSelectionChanged(option: SortOption, selectedIndex: Int) {
        sortTextView.text = option.name
        selectedSortOption = option

        var filteredAssessments = ArrayList<AssessmentSearchWrapper>()
        if (teacher?.allAssessmentsForSearch() == null) {
            filteredAssessments = arrayListOf()
        }
        filteredAssessments = teacher?.allAssessmentsForSearch() ?: arrayListOf()

        if (option.option == MenuSortOption.AssessmentName) {
            filteredAssessments.sortWith(
                Comparator { a: AssessmentSearchWrapper, b: AssessmentSearchWrapper ->
                    a.rowTitle().compareTo(
                        b.rowTitle(),
                        true
                    )
                })
        } else if (option.option == MenuSortOption.Tracker) {
            filteredAssessments.sortWith(
                Comparator { a: AssessmentSearchWrapper, b: AssessmentSearchWrapper ->
                    a.trackerTitle().compareTo(b.trackerTitle(), true)
                })
        } else if (option.option == MenuSortOption.Standard) {
            filteredAssessments.sortWith(
                Comparator { a: AssessmentSearchWrapper, b: AssessmentSearchWrapper ->
                    a.objectivesString().compareTo(b.objectivesString(), true)
                })
        } else if (option.option == MenuSortOption.Assessed) {

            // A missing givenOn counts as Date(0), the epoch, and the list is then reversed, so
            // the newest come first and undated rows come last. For times t1 < t2 plus one undated
            // row, the order becomes t2, t1, undated.
            filteredAssessments.sortWith(
                Comparator { a: AssessmentSearchWrapper, b: AssessmentSearchWrapper ->
                    (a.givenOn() ?: Date(0)).compareTo((b.givenOn() ?: Date(0)))
                })
            filteredAssessments.reverse()
        } else if (option.option == MenuSortOption.Unassessed) {

            // Uses the same key ascending without reversing, so undated rows (Date(0)) come first,
            // then the oldest.
            filteredAssessments.sortWith(
                Comparator { a: AssessmentSearchWrapper, b: AssessmentSearchWrapper ->
                    (a.givenOn() ?: Date(0)).compareTo((b.givenOn() ?: Date(0)))
                })
        }

        listAdapter?.update(filteredAssessments)
        // Closes the menu when the choice came from it; does nothing when no menu is open.
        closeSortMenu()
    }

    fun openSortMenu() {
        // The null check stops a second menu fragment from being added while one is shown.
        if (sortMenuFragment == null) {
            val selectedIndex = indexForSortOption(selectedSortOption)
            // The menu gets a fresh list from sortOptions(). Its index still lines up with this
            // fragment's list because both lists are built by the same method in the same order.
            val sortMenuFragment = SortMenuFragment.newInstance(sortOptions(), selectedIndex)
            sortMenuFragment.setSelectionListener(this)
            childFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.slide_down,
                R.anim.slide_down
            ).add(R.id.assessment_search_bottom_container, sortMenuFragment).commit()
            this.sortMenuFragment = sortMenuFragment
            // The backdrop is made visible at alpha 0 and then faded to 1 over 300 ms.
            sortBackground.visibility = View.VISIBLE
            sortBackground.alpha = 0.0f
            sortBackground.animate().setDuration(300).alpha(1.0f).withEndAction { sortBackground.alpha = 1.0f }.start()
        }
    }

    fun closeSortMenu() {
        sortMenuFragment?.let {
            childFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.slide_up,
                R.anim.slide_up
            ).remove(it).commit()
            // Cleared at once, before the animations end, so sortMenuIsOpen reports false
            // immediately and a new open can start.
            sortMenuFragment = null
            // The backdrop fades out and only then becomes GONE, after which it no longer takes
            // taps.
            sortBackground.animate().setDuration(300).alpha(0.0f).withEndAction {
                sortBackground.visibility = View.GONE
            }.start()
        }
    }

    fun sortOptions() : ArrayList<SortOption> {
        val options = arrayListOf<SortOption>()
        options.add(SortOption("Assessment Name", MenuSortOption.AssessmentName))
        options.add(SortOption("Tracker", MenuSortOption.Tracker))
        options.add(SortOption("Standard", MenuSortOption.Standard))
        options.add(SortOption("Assessed", MenuSortOption.Assessed))
        options.add(SortOption("Unassessed", MenuSortOption.Unassessed))
        return options
    }

    /**
     * Matches by name, not by object, so an equal-named option from another list still finds its
     * place. For example, an option named "Tracker" gives 1, and an unknown name gives -1.
     */
    fun indexForSortOption(option: SortOption) : Int {
        sortOptions.forEach{
            if (option.name == it.name) {
                return sortOptions.indexOf(it)
            }
        }
        return -1
    }

    fun sortMenuIsOpen(): Boolean {
        return sortMenuFragment != null
    }

    companion object {
        @JvmStatic
        fun newInstance(teacher: Teacher) =
                AssessmentSearchFragment().apply {
                    arguments = Bundle()
                }
    }
}
