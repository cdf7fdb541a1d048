/*
 * Lists a classroom's students in the order given by classroom.getSortedStudents. The list is
 * filled once at construction and can be replaced wholesale through updateStudents. Rows are bound
 * through ClassroomStudentRowHolder, and each one gets the same click listener.
 */
package com.zalratia.teacher.main

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.utilities.inflate

class ClassroomStudentsListAdapter(private val classroom: Classroom, private val listener: OnClassroomStudentRowClickInteraction) : RecyclerView.Adapter<ClassroomStudentRowHolder>() {
    /**
     * The empty initial list is replaced straight away in init. The list is public, so callers can
     * read it, or replace it without a redraw.
     */
    var sortedStudents = ArrayList<Student>()

    init {
        sortedStudents = classroom.getSortedStudents(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassroomStudentRowHolder {
        val v = parent.inflate(R.layout.classroom_student_row, false)
        return ClassroomStudentRowHolder(v)
    }

    override fun getItemCount(): Int {
        return sortedStudents.size
    }

    override fun onBindViewHolder(holder: ClassroomStudentRowHolder, position: Int) {
        val student = sortedStudents[position]
        holder.bindStudent(student, listener)
    }

    /**
     * Keeps the caller's list object itself rather than a copy, then redraws every row. There is
     * no per-item animation.
     */
    fun updateStudents(updatedSortedStudents: ArrayList<Student>) {
        sortedStudents = updatedSortedStudents
        notifyDataSetChanged()
    }
}
