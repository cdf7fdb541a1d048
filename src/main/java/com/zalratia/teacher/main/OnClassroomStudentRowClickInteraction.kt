/*
 * Callback a student row uses to report a tap; ObjectivesListFragment answers it by opening
 * StudentDetailFragment.
 */
package com.zalratia.teacher.main

import com.zalratia.teacher.models.Student

interface OnClassroomStudentRowClickInteraction {
    fun onRowClicked(student: Student)
}
