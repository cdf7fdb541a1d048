/*
 * Supplies one StudentDetailsFragment per student in the gradable's sorted order. It caches the
 * fragments by student id, so repeated getItem calls for a position return the same instance with
 * its listener attached.
 */
package com.zalratia.teacher.grader

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Student

class StudentPageAdapter(fm: FragmentManager, var gradable: Gradable, val listener: StudentDetailsFragment.OnStudentDetailFragmentInteractionListener) : FragmentStatePagerAdapter(fm) {
    /**
     * Captured once at construction, so reassigning gradable later does not change the pages. A
     * null list gives an empty pager.
     */
    private val sortedStudents: List<Student> = gradable.sortedStudents ?: ArrayList()
    private val fragmentsMap = HashMap<Long, StudentDetailsFragment>()

    override fun getItem(position: Int): Fragment {
        val student = sortedStudents[position]
        val stored = fragmentsMap[student.id]
        if (stored != null) {
            return stored
        }
        val result = StudentDetailsFragment.newInstance(student, gradable)
        result.setInteractionListener(listener)
        fragmentsMap[student.id] = result
        return result
    }

    override fun getCount(): Int {
        return sortedStudents.size
    }
}
