/*
 * Shows the logged-in teacher's classrooms in a RecyclerView and lets the user switch between
 * owned and collaborating classrooms through a sort menu hosted as a child fragment. The
 * selectedSortOption setter is the one path that reloads the adapter and swaps between the list
 * and the empty-state layout; onResume re-runs it by reassigning the current value. Row taps
 * arrive through OnTrackerRowClickInteraction and go to the hosting activity, which onAttach
 * requires to implement OnFragmentInteractionListener. The menu counts as open exactly while
 * sortMenuFragment is non-null, and openSortMenu and closeSortMenu check that field so they never
 * add or remove the menu twice.
 */
package com.zalratia.teacher.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.SortMenuFragment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.MenuSortOption
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.singletons.TeacherManager

private const val ARG_TEACHER = "teacher"

class TrackerListFragment : Fragment(), OnTrackerRowClickInteraction, SortMenuFragment.OnSelectionChangedListener {

    private var recyclerView: RecyclerView? = null
    private var adapter: TrackerListAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var noTrackersLayout: LinearLayout? = null
    private var rootView: FrameLayout? = null
    /**
     * Assigned in onCreateView, so openSortMenu, closeSortMenu and onSelectionChanged must not run
     * before the view exists.
     */
    private lateinit var sortBackground: View
    private lateinit var sortTextView: TextView

    // child fragments
    private var sortMenuFragment: SortMenuFragment? = null

    /**
     * Built during construction, and its order matters: index 0 (My Trackers) is the default
     * selection below.
     */
    private val sortOptions: ArrayList<SortOption> = sortOptions()
    /**
     * Assigning reloads even when the value is unchanged. MyTrackers loads teacherClassrooms and
     * CollaboratingOn loads collaboratingClassrooms, each with an empty list if null. The else-if
     * reads the backing field, which is already updated, so it sees the new option. Any other
     * option leaves the adapter's rows as they are.
     */
    private var selectedSortOption: SortOption = sortOptions[0]
        set(value) {
            field = value
            if (value.option == MenuSortOption.MyTrackers) {
                adapter?.update(teacher.teacherClassrooms() ?: ArrayList())
            } else if (selectedSortOption.option == MenuSortOption.CollaboratingOn) {
                adapter?.update(teacher.collaboratingClassrooms() ?: ArrayList())
            }
            // Decides visibility from the adapter's count after the update: zero rows shows the
            // empty-state layout and makes the list INVISIBLE.
            if ((adapter?.itemCount ?: 0) > 0) {
                noTrackersLayout?.visibility = View.GONE
                recyclerView?.visibility = View.VISIBLE
            } else {
                noTrackersLayout?.visibility = View.VISIBLE
                recyclerView?.visibility = View.INVISIBLE
            }
        }

    private var listener: OnFragmentInteractionListener? = null
    /**
     * Read from TeacherManager on every access; the !! throws if no teacher is logged in, so every
     * reload depends on a logged-in teacher.
     */
    private val teacher: Teacher
        get() = TeacherManager.loggedInTeacher!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tracker_list, container, false)

        noTrackersLayout = view.findViewById<LinearLayout>(R.id.no_trackers_layout)
        sortTextView = view.findViewById<TextView>(R.id.tracker_list_sort_text_view)
        recyclerView = view.findViewById<RecyclerView>(R.id.tracker_list_recycler_view)
        // Starts with owned classrooms, which matches the default My Trackers option.
        adapter = TrackerListAdapter(teacher.teacherClassrooms(), teacher, this)

        recyclerView?.adapter = adapter
        // Handles only the empty case here; with classrooms present, the layout's own visibility
        // is left unchanged until the setter runs in onResume.
        if (teacher.teacherClassrooms().count() == 0) {
            noTrackersLayout?.visibility = View.VISIBLE
            recyclerView?.visibility = View.INVISIBLE
        }

        linearLayoutManager = LinearLayoutManager(requireActivity())

        recyclerView?.layoutManager = linearLayoutManager

        view.findViewById<FrameLayout>(R.id.tracker_list_sort_layout).setOnClickListener {
            if (sortMenuIsOpen()) closeSortMenu()
            else openSortMenu()
        }

        sortBackground = view.findViewById<View>(R.id.tracker_list_sort_menu_background)
        // Tapping the dimmed background closes the menu.
        sortBackground.setOnClickListener { closeSortMenu() }

        rootView = view.findViewById<FrameLayout>(R.id.root_view)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so classroom changes made elsewhere show when returning to the
        // list; the setter reloads the adapter and toggles the empty-state layout.
        selectedSortOption = selectedSortOption
        adapter?.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time, so later row clicks always have an activity to report to
        // while attached.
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

    override fun onRowClicked(classroom: Classroom) {
        listener?.onClassroomSelected(classroom)
    }

    /**
     * Does nothing if the menu is already open. The menu gets a fresh option list and the current
     * option's index, and it reports choices back through onSelectionChanged. The background then
     * fades from alpha 0 to 1 over 300 ms.
     */
    fun openSortMenu() {
        if (sortMenuFragment == null) {
            val index = indexForSortOption(selectedSortOption)
            val sortMenuFragment = SortMenuFragment.newInstance(sortOptions(), index)
            sortMenuFragment.setSelectionListener(this)
            childFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_down, R.anim.slide_down)
                    .add(R.id.tracker_list_bottom_container, sortMenuFragment)
                    .commit()
            this.sortMenuFragment = sortMenuFragment

            sortBackground.apply {
                visibility = View.VISIBLE
                alpha = 0f
                animate()
                        .setDuration(300)
                        .alpha(1f)
                        .withEndAction { alpha = 1f }
                        .start()
            }
        }
    }

    /**
     * Clearing sortMenuFragment right away lets the next tap reopen the menu while the fade is
     * still running. The background is set to GONE only after it reaches alpha 0, so it stops
     * catching taps.
     */
    fun closeSortMenu() {
        sortMenuFragment?.let {
            childFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_up)
                    .remove(it)
                    .commit()
            sortMenuFragment = null
            sortBackground.animate()
                    .setDuration(300)
                    .alpha(0f)
                    .withEndAction { sortBackground.visibility = View.GONE }
                    .start()
        }
    }

    fun sortOptions(): ArrayList<SortOption> {
        val ret = ArrayList<SortOption>()
        ret.add(SortOption("My Trackers", MenuSortOption.MyTrackers))
        ret.add(SortOption("Collaborating On", MenuSortOption.CollaboratingOn))
        return ret
    }

    /**
     * Matches on name, not identity, because the menu works on its own copies from sortOptions().
     * For example, "Collaborating On" gives 1, and an unknown name gives -1.
     */
    fun indexForSortOption(option: SortOption): Int {
        for (item in sortOptions) {
            if (option.name == item.name) {
                return sortOptions.indexOf(item)
            }
        }
        return -1
    }

    fun sortMenuIsOpen(): Boolean {
        return sortMenuFragment != null
    }

    /**
     * Updates the label, then reloads through the setter, then closes the menu.
     */
    override fun onSelectionChanged(option: SortOption, index: Int) {
        sortTextView.text = option.name
        selectedSortOption = option
        closeSortMenu()
    }

    interface OnFragmentInteractionListener {
        fun onClassroomSelected(classroom: Classroom)
    }

    companion object {
        @JvmStatic
        fun newInstance(teacher: Teacher) =
                TrackerListFragment().apply {
                    arguments = Bundle()
                }
    }
}
