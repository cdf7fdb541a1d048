@file:JvmName("SortMenuFragmentKt")

package com.zalratia.teacher.grader

/**
 * Bundle keys shared by newInstance and onCreate; both sides must use the same names.
 */
internal const val ARG_MENU_OPTIONS = "menu_options"
internal const val ARG_SELECTED_INDEX = "selected_index"
