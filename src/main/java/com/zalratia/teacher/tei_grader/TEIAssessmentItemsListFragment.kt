/*
 * Shows the assessment items for one gradable and student in a RecyclerView, with a tap target
 * that opens and closes a sort menu child fragment. update() builds a fresh adapter from the
 * stored gradable, student and current sortBy. When the sort menu reports a choice, the fragment
 * maps it to a sort state and tells the host listener. It then closes the menu and calls update()
 * again with the stored gradable and student. Row taps come back through onAssessmentItemSelected
 * and are passed on to the host, which must implement OnAssessmentListFragmentInteractionListener.
 */
package com.zalratia.teacher.tei_grader

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.SortMenuFragment
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.MenuSortOption
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.AssessmentItemsSortState

class TEIAssessmentItemsListFragment : Fragment(), OnAssessmentItemRowClickInteraction, SortMenuFragment.OnSelectionChangedListener {
    /**
     * Set in onAttach and cleared in onDetach; every call goes through ?. so nothing is forwarded
     * while detached.
     */
    private var listener: OnAssessmentListFragmentInteractionListener? = null
    /**
     * Stored by update() so that a later sort change can rebuild the list; while either this or
     * gradable is null, onSelectionChanged updates the label but skips the rebuild.
     */
    private var selectedStudent: Student? = null
    private var gradable: Gradable? = null
    private lateinit var sortTextView : TextView
    private lateinit var sortBackground : View
    /**
     * Built once when the fragment is constructed, so selectedSortOption starts as its first
     * entry, "Numeric Order".
     */
    private val sortOptions = sortOptions()
    private var selectedSortOption = sortOptions.first()

    /**
     * Follows the chosen sort option; starts as NumericOrder.
     */
    private var sortBy: AssessmentItemsSortState = AssessmentItemsSortState.NumericOrder
    private var linearLayoutManager: LinearLayoutManager? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Replaced with a new instance on every update() call rather than mutated.
     */
    private var recyclerViewAdapter: TEIAssessmentItemsListAdapter? = null;
    /**
     * Non-null exactly while the menu is added; sortMenuIsOpen, openSortMenu and closeSortMenu all
     * key off this reference.
     */
    private var sortMenuFragment: SortMenuFragment? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_tei_assessment_items_list, container, false)

        // Must be assigned before setupSortView runs, because that method writes the current
        // option's name into this lateinit view.
        sortTextView = view.findViewById(R.id.assessment_items_list_sort_text_view)

        recyclerView = view.findViewById(R.id.teigrader_assessment_items_recyclerview)
        linearLayoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = linearLayoutManager

        setupSortView(view)

        return view
    }

    fun setupSortView(view: View) {
        val sortTapTarget = view.findViewById<FrameLayout>(R.id.assessment_items_list_sort_layout)
        sortTapTarget.setOnClickListener {
            if (sortMenuIsOpen()) closeSortMenu() else openSortMenu()
        }
        sortTextView.text = selectedSortOption.name
        sortBackground = view.findViewById(R.id.assessment_items_list_sort_menu_background)
        sortBackground.setOnClickListener {
            closeSortMenu()
        }
    }

    /**
     * The sort state is fixed when the adapter is constructed, so a new adapter is the way a
     * changed sortBy reaches the list. Before onCreateView runs, recyclerView is null and the new
     * adapter is built but not attached.
     */
    fun update(gradable: Gradable, student: Student) {
        this.gradable = gradable
        this.selectedStudent = student
        val recyclerViewAdapter =
            TEIAssessmentItemsListAdapter(gradable, student, sortBy, this)
        recyclerView?.adapter = recyclerViewAdapter
        recyclerViewAdapter.notifyDataSetChanged()
        this.recyclerViewAdapter = recyclerViewAdapter
    }

    fun openSortMenu() {
        if (sortMenuFragment == null) {
            // The menu gets the index of the current option so it can mark it; indexForSortOption
            // matches by name, and -1 means no match.
            val sortMenuFragment = SortMenuFragment.newInstance(sortOptions(), indexForSortOption(selectedSortOption))
            sortMenuFragment.setSelectionListener(this)

            val transaction = childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_down, R.anim.slide_down)
                .add(
                    R.id.assessment_items_list_bottom_container,
                    sortMenuFragment
                )
            transaction.commit()
            this.sortMenuFragment = sortMenuFragment

            // The background is made visible at alpha 0 and faded to 1 over 300 ms; the end action
            // pins alpha at 1 after the animation.
            sortBackground.visibility = View.VISIBLE
            sortBackground.alpha = 0f
            sortBackground.animate().setDuration(300).alpha(1f).withEndAction {
                sortBackground.alpha = 1f
            }.start()
        }
    }

    fun closeSortMenu() {
        if (sortMenuFragment != null) {
            val transaction = childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_up, R.anim.slide_up)
                .remove(sortMenuFragment!!)
            transaction.commit()
            // Cleared right away rather than after the slide animation, so the next tap on the
            // sort target opens a new menu.
            sortMenuFragment = null
            // The background fades out over 300 ms and only then becomes GONE, so it keeps
            // catching taps until the fade ends.
            sortBackground.animate().setDuration(300).alpha(0f).withEndAction {
                sortBackground.visibility = View.GONE
            }.start()
        }
    }

    fun sortOptions(): ArrayList<SortOption> {
        val array = arrayListOf<SortOption>()
        array.add(SortOption("Numeric Order", MenuSortOption.NumericOrder))
        array.add(SortOption("Needs Grading", MenuSortOption.NeedsGrading))
        return array
    }

    fun sortMenuIsOpen() : Boolean {
        return sortMenuFragment != null
    }

    /**
     * Compares by name, not by identity, so an equal option from another list still matches. For
     * example "Needs Grading" gives 1, and a name not in sortOptions gives -1.
     */
    fun indexForSortOption(option: SortOption) : Int {
        sortOptions.forEach {
            if (option.name == it.name) {
                return sortOptions.indexOf(it)
            }
        }

        return -1
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws during attach when the host does not implement the interface, so the listener is
        // never null while attached.
        listener = if (context is OnAssessmentListFragmentInteractionListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnAssessmentListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onAssessmentItemSelected(assessmentItem: AssessmentItem) {
        listener?.onAssessmentItemSelected(assessmentItem)
    }

    interface OnAssessmentListFragmentInteractionListener {
        fun onAssessmentItemSelected(assessmentItem: AssessmentItem)
        fun onSortStateChanged(sortState : AssessmentItemsSortState)
    }

    override fun onSelectionChanged(option: SortOption, index: Int) {
        // Only NeedsGrading maps to its own state; every other menu option falls back to
        // NumericOrder.
        sortBy = if (option.option == MenuSortOption.NeedsGrading) AssessmentItemsSortState.NeedsGrading else AssessmentItemsSortState.NumericOrder
        // The host is told before the local rebuild, so its own sort state changes first.
        listener?.onSortStateChanged(sortBy)
        sortTextView.text = option.name
        selectedSortOption = option
        closeSortMenu()
        // Each ?: return leaves the whole method, so the list is rebuilt only when both a gradable
        // and a student were set by an earlier update().
        update(gradable ?: return, selectedStudent ?: return)
    }

    companion object {

        @JvmStatic
        fun newInstance() =
            TEIAssessmentItemsListFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
