/*
 * Callback used to report a tap on a classroom row in a tracker list.
 */
package com.zalratia.teacher.main

import com.zalratia.teacher.models.Classroom

interface OnTrackerRowClickInteraction {
    fun onRowClicked(classroom: Classroom)
}
