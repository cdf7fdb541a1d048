package com.zalratia.teacher.grader

import com.zalratia.teacher.models.Student

interface OnRowClickInteraction {
    /**
     * Called with the student of the tapped row.
     */
    fun onRowClicked(student: Student) //Performed requested action on student clicked on
}
