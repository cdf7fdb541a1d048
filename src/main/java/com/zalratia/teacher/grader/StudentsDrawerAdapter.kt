package com.zalratia.teacher.grader

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.MenuSortOption
import com.zalratia.teacher.utilities.inflate

/**
 * Rows are read live from gradable.sortedStudents, so the count and order follow that list, and
 * this adapter keeps no copy of its own.
 */
class StudentsDrawerAdapter(private val gradable: Gradable, var sortType: MenuSortOption, private val listener: OnRowClickInteraction)
    : RecyclerView.Adapter<StudentRowHolder>() {
    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent
     * an item.
     *
     *
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     *
     * The new ViewHolder will be used to display items of the adapter using
     * [.onBindViewHolder]. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary [View.findViewById] calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     * @see .getItemViewType
     * @see .onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentRowHolder {
        // Passing false leaves attaching the row to RecyclerView; attaching it here would add the
        // view twice.
        val view = parent.inflate(R.layout.student_list_row, false)
        return StudentRowHolder(view)
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    override fun getItemCount(): Int {
        // Read on every call, so after the list changes the adapter must be notified or the count
        // and the bound rows disagree.
        return gradable.sortedStudents.size
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the [ViewHolder.itemView] to reflect the item at the given
     * position.
     *
     *
     * Note that unlike [android.widget.ListView], RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the `position` parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use [ViewHolder.getAdapterPosition] which will
     * have the updated adapter position.
     *
     * Override [onBindViewHolder] instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: StudentRowHolder, position: Int) {
        // Position indexes the same sorted list getItemCount measures, so both must see the same
        // contents.
        val student = gradable.sortedStudents[position]
        holder.bindStudent(student, listener, gradable)
    }
}
