/*
 * Supplies sort option rows to a RecyclerView. Each row is inflated from sort_menu_row and bound
 * with its option, its position, the click listener, and whether its position equals
 * selectedIndex.
 */
package com.zalratia.teacher.grader

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.utilities.inflate

/**
 * selectedIndex is public and mutable. A bound row only moves its check mark when it is rebound,
 * so whoever changes this must also refresh the list.
 */
class SortMenuAdapter (private val menuOptions: List<SortOption>, private val listener: OnSortMenuClickInteraction, var selectedIndex: Int = 0)
    : RecyclerView.Adapter<SortOptionRowHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortOptionRowHolder {
        val inflatedView = parent.inflate(R.layout.sort_menu_row, false)

        return SortOptionRowHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return menuOptions.size
    }

    override fun onBindViewHolder(holder: SortOptionRowHolder, position: Int) {
        holder.bindOption(menuOptions[position], position, listener, selectedIndex == position)
    }
}
