package com.zalratia.teacher.raw_grader

/**
 * Bundle key for the selected student read in RawScoreKeypadFragment.onCreate.
 */
internal const val ARG_SELECTED_STUDENT = "selected_student"
