package com.zalratia.teacher.other

/**
 * Bundle key for the expected time given to DowntimeFragment.newInstance.
 */
internal const val ARG_EXPECTED_TIME = "expected_time"
