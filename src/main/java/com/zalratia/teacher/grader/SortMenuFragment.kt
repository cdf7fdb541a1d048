/*
 * Shows a list of sort options, checks the current one and reports taps to an outside listener.
 * newInstance packs the options and the starting index into the arguments bundle, and onCreate
 * unpacks them. onCreateView then builds a SortMenuAdapter from them and sizes the list to fit
 * every row. A row tap reaches onSortMenuClicked, which moves the adapter's selection, redraws the
 * rows and forwards the option and index to the listener set through setSelectionListener.
 */
package com.zalratia.teacher.grader

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.utilities.toPixels

internal const val ARG_MENU_OPTIONS = "menu_options"
internal const val ARG_SELECTED_INDEX = "selected_index"

class SortMenuFragment : Fragment(), OnSortMenuClickInteraction {

    private lateinit var recyclerView: RecyclerView
    private var listener: OnSelectionChangedListener? = null
    /**
     * Starts as an empty list; onCreate replaces it only when arguments are present.
     */
    private var menuOptions = defaultMenuOptions()
    private var currentIndex = 0
    private var linearLayoutManager: LinearLayoutManager? = null
    private var adapter: SortMenuAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast to a non-null ArrayList means a bundle without this key fails here rather
            // than leaving the empty default in place.
            menuOptions = it.getParcelableArrayList<SortOption>(ARG_MENU_OPTIONS) as ArrayList<SortOption>
            currentIndex = it.getInt(ARG_SELECTED_INDEX)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_sort_menu, container, false)

        recyclerView = root.findViewById(R.id.menu_recycler_view)
        linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        adapter = SortMenuAdapter(menuOptions, this, currentIndex)
        recyclerView.adapter = adapter

        // Makes the list exactly one row tall per option, using menuRowHeight: five options give
        // five times the row height, and zero options give zero height.
        recyclerView.layoutParams.height = menuRowHeight() * menuOptions.count()

        return root
    }

    private fun defaultMenuOptions(): List<SortOption> {
        return ArrayList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        // Once detached, a tap still moves the check mark but notifies no one until
        // setSelectionListener is called again.
        listener = null
    }

    override fun onSortMenuClicked(option: SortOption, index: Int) {
        adapter?.selectedIndex = index
        // A full refresh is used because both the previously selected row and the new one must
        // rebind to move the check mark.
        adapter?.notifyDataSetChanged()
        listener?.onSelectionChanged(option, index)
    }

    fun setSelectionListener(listener: OnSelectionChangedListener) {
        this.listener = listener
    }

    fun menuRowHeight(): Int {
        // The value 48 is passed through toPixels, and the result is the per-row height used to
        // size the list.
        return (48).toPixels()
    }

    interface OnSelectionChangedListener {
        fun onSelectionChanged(option: SortOption, index: Int)
    }

    companion object {

        @JvmStatic
        fun newInstance(menuOptions: ArrayList<SortOption>, currentIndex: Int) =
                SortMenuFragment().apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList(ARG_MENU_OPTIONS, menuOptions)
                        putInt(ARG_SELECTED_INDEX, currentIndex)
                    }
                }
    }
}
