/*
 * Binds one student row with the display name and custom id, and passes row clicks to the listener
 * from the latest bind.
 */
package com.zalratia.teacher.main

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Student

class ClassroomStudentRowHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
    private var student: Student? = null
    private var rowListener: OnClassroomStudentRowClickInteraction? = null

    private val nameTextView: TextView = v.findViewById(R.id.classroom_student_name_text_view)
    private val idTextView: TextView = v.findViewById(R.id.classroom_student_id_text_view)

    init {
        v.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Before the first bind, student is null and a click does nothing.
        student?.let { student ->
            rowListener?.onRowClicked(student)
        }
    }

    /**
     * Holders are reused, so each bind overwrites both the student and the listener that the click
     * handler will use.
     */
    fun bindStudent(student: Student, listener: OnClassroomStudentRowClickInteraction) {
        this.student = student
        this.rowListener = listener

        nameTextView.text = student.displayName()
        idTextView.text = student.customId.toString()
    }
}
