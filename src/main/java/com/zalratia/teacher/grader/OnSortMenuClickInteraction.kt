package com.zalratia.teacher.grader

import com.zalratia.teacher.models.SortOption

interface OnSortMenuClickInteraction {
    /**
     * index is the position of the chosen option in the sort menu.
     */
    fun onSortMenuClicked(option: SortOption, index: Int) //Performed requested action on sort menu item clicked on
}
