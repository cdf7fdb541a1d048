/*
 * Shows a drawer listing a gradable's students, with a sort menu and a row of per-scale-level
 * student counts. The classroom arrives through the arguments bundle and is read in onCreate, and
 * the views are found in onCreateView. The host must then call bindGradable, which attaches the
 * classroom, builds the adapter and draws the count badges on the UI thread. The sort menu is a
 * child fragment toggled by the sort row; picking an option re-sorts the gradable, refreshes the
 * list, tells the activity and closes the menu. Row clicks go to the hosting activity, which must
 * implement OnFragmentInteractionListener.
 */
package com.zalratia.teacher.grader

import android.content.Context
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
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.MenuSortOption
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.utilities.toPixels

private const val ARG_CLASSROOM = "classroom"

class StudentDrawerFragment : Fragment(), OnRowClickInteraction, SortMenuFragment.OnSelectionChangedListener {

    private var linearLayoutManager: LinearLayoutManager? = null
    private var sortMenuFragment: SortMenuFragment? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Set in onCreateView and read by setupScaleLevels, so calling bindGradable before the view
     * exists throws an uninitialized-property error.
     */
    private lateinit var totalContainer: FrameLayout
    private var recyclerViewAdapter: StudentsDrawerAdapter? = null
    /**
     * Built once per fragment; selectedSortOption starts at its first entry, "Student Name".
     */
    private val sortOptions = sortOptions()
    private var selectedSortOption = sortOptions[0]
    private lateinit var sortTextView: TextView
    private lateinit var sortBackground : View
    /**
     * Set only by bindGradable; onSelectionChanged and getSortedStudents throw if they run before
     * it.
     */
    private lateinit var gradable: Gradable
    // The classroom handed to newInstance; bindGradable puts it on the gradable.
    private var classroom: Classroom? = null

    private var scaleLevelLinearLayout: LinearLayout? = null

    private var listener: OnFragmentInteractionListener? = null
    private var selectedStudent: Student? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Stays null when no arguments were given, and bindGradable then leaves the gradable's
            // classroom untouched.
            classroom = it.getParcelable(ARG_CLASSROOM) as Classroom?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_student_drawer, container, false)
        sortTextView = view.findViewById(R.id.student_draw_sort_text_view)
        recyclerView = view.findViewById(R.id.student_drawer_recycler_view)
        scaleLevelLinearLayout = view.findViewById(R.id.student_drawer_scale_level_layout)

        linearLayoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = linearLayoutManager

        totalContainer = view.findViewById(R.id.total_container)

        val sortLayout = view.findViewById<FrameLayout>(R.id.student_drawer_sort_layout)
        sortLayout.setOnClickListener {
            if (sortMenuIsOpen()) {
                closeSortMenu()
            } else {
                openSortMenu()
            }
        }

        sortBackground = view.findViewById(R.id.student_drawer_sort_menu_background)
        sortBackground.setOnClickListener {
            closeSortMenu()
        }

        return view
    }

    fun bindGradable(gradable: Gradable) {
        this.gradable = gradable
        classroom?.let { gradable.classroom = it }
        // The adapter work is posted to the UI thread, so this may be called from any thread; if
        // the fragment has no activity, nothing is bound.
        activity?.runOnUiThread {
            val adapter = StudentsDrawerAdapter(gradable, selectedSortOption.option, this@StudentDrawerFragment)
            recyclerView?.adapter = adapter
            adapter?.notifyDataSetChanged()
            recyclerViewAdapter = adapter
            setupScaleLevels(gradable)
        }
    }

    fun setSelectedStudent(student: Student) {
        selectedStudent = student
    }

    fun setupScaleLevels(gradable: Gradable) {
        // Benchmark gradables hide the totals area and return before any badges are built.
        if (gradable.isBenchmark()) {
            totalContainer.visibility = View.GONE
            return
        } else {
            totalContainer.visibility = View.VISIBLE
        }
        // Leaves early when the fragment is not attached, since each badge view needs a context.
        val context = context ?: return
        activity?.runOnUiThread {
            // Clearing first keeps a second bind from appending duplicate badges.
            scaleLevelLinearLayout?.removeAllViews()
            gradable.classroom?.scaleLevels?.forEach {

                val container = FrameLayout(context)
                // Each badge is 24 by 24 with a left margin of 2, all converted through toPixels.
                val containerLayoutParams = FrameLayout.LayoutParams(24.toPixels(), 24.toPixels())
                containerLayoutParams.leftMargin = 2.toPixels()
                container.layoutParams = containerLayoutParams

                // Tint the badge with the scale level's color, falling back to grey
                val background = context.resources?.getDrawable(R.drawable.rounded_rectangle)
                // The stored hex has no leading '#', so one is prepended: "FF0000" becomes
                // "#FF0000", and a missing color gives "#555555".
                background?.setColorFilter(Color.parseColor("#" + (it?.color?.hex ?: "555555")), PorterDuff.Mode.SRC_ATOP)
                container.background = background

                val text = TextView(context)
                val textLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                textLayoutParams.gravity = Gravity.CENTER
                // The badge's label is the number of students the gradable reports for this scale
                // level.
                text.text = gradable.numberOfStudentsInScaleLevel(it).toString()
                text.setTextColor(Color.WHITE)
                text.layoutParams = textLayoutParams
                val typeface = ResourcesCompat.getFont(context, R.font.open_sans_semi_bold)
                text.typeface = typeface
                text.textSize = 14.0f

                container.addView(text)
                scaleLevelLinearLayout?.addView(container)
            }
        }
    }

    fun openSortMenu() {
        // The null check keeps a second tap from stacking another menu on top of the first.
        if (sortMenuFragment == null) {
            val index = indexForSortOption(selectedSortOption)
            // The menu gets a fresh option list plus the index of the current choice;
            // indexForSortOption matches by name, so the new list still lines up.
            val newSortMenuFragment = SortMenuFragment.newInstance(sortOptions(), index)
            newSortMenuFragment.setSelectionListener(this)
            childFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_down, R.anim.slide_down).add(R.id.student_drawer_bottom_container, newSortMenuFragment).commit()
            sortMenuFragment = newSortMenuFragment
            sortBackground.visibility = View.VISIBLE
            // The dim background fades from 0 to 1 over 300 ms; the end action pins the final
            // alpha.
            sortBackground.alpha = 0f
            sortBackground.animate().setDuration(300).alpha(1f).withEndAction {
                sortBackground.alpha = 1f
            }.start()
        }
    }

    fun closeSortMenu() {
        sortMenuFragment?.let { sortMenuFragment ->
            childFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_up, R.anim.slide_up).remove(sortMenuFragment).commit()
            // Cleared at once so sortMenuIsOpen reports closed during the fade-out; the background
            // is only hidden after the 300 ms fade ends.
            this.sortMenuFragment = null
            sortBackground.animate().setDuration(300).alpha(0f).withEndAction {
                sortBackground.visibility = View.GONE
            }.start()
        }
    }

    fun sortOptions() : ArrayList<SortOption> {
        return ArrayList<SortOption>().apply {
            add(SortOption("Student Name", MenuSortOption.StudentName))
            add(SortOption("Mastery to Remediation", MenuSortOption.MasteryToRemediation))
            add(SortOption("Remediation to Mastery", MenuSortOption.RemediationToMastery))
        }
    }

    fun sortMenuIsOpen(): Boolean {
        return sortMenuFragment != null
    }

    /**
     * Returns the classroom's list as it stands, in whatever order the last sortStudentsBy left
     * it; no sorting happens here.
     */
    fun getSortedStudents(): List<Student>? {
        return gradable.classroom?.students
    }

    /**
     * Options are compared by name rather than identity, so an equal option from another list is
     * found; -1 means no name matched.
     */
    fun indexForSortOption(option: SortOption): Int {
        for (sortOption in sortOptions) {
            if (option.name == sortOption.name) {
                return sortOptions.indexOf(sortOption)
            }
        }
        return -1
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attaching throw, so listener is
        // non-null while attached.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("${context.toString()} must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * After onDetach the listener is null and the click is dropped.
     */
    override fun onRowClicked(student: Student) {
        listener?.onStudentListStudentSelected(student)
    }

    interface OnFragmentInteractionListener {
        fun onStudentListStudentSelected(student: Student)
    }

    /**
     * The data is re-sorted and the adapter told the new sort type before the refresh, so the
     * redraw uses the new order. The host is told, so the pages follow. Then the menu closes.
     */
    override fun onSelectionChanged(option: SortOption, index: Int) {
        sortTextView.text = option.name
        selectedSortOption = option
        gradable.sortStudentsBy(option.option)
        recyclerViewAdapter?.sortType = option.option
        recyclerViewAdapter?.notifyDataSetChanged()
        (activity as? SortMenuFragment.OnSelectionChangedListener)?.onSelectionChanged(option, index)
        closeSortMenu()
    }

    companion object {
        @JvmStatic
        fun newInstance(classroom: Classroom) =
            StudentDrawerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CLASSROOM, classroom)
                }
            }
    }
}
