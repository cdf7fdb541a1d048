/*
 * Pages through a gradable's students in sorted order. Each page is a StudentDetailsFragment wired
 * to the shared listener and kept in a map by student id, so a page requested again returns the
 * same fragment.
 */
package com.zalratia.teacher.raw_grader

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zalratia.teacher.grader.StudentDetailsFragment
import com.zalratia.teacher.models.Gradable

class RawStudentPageAdapter(fm: FragmentManager, var gradable: Gradable, val listener: StudentDetailsFragment.OnStudentDetailFragmentInteractionListener): FragmentStatePagerAdapter(fm) {
    /**
     * A null sortedStudents list yields zero pages.
     */
    private var sortedStudents = gradable.sortedStudents ?: mutableListOf()
    private var fragmentsMap = hashMapOf<Int, StudentDetailsFragment>()

    override fun getItem(position: Int): Fragment {
        val student = sortedStudents[position]
        fragmentsMap[student.id.toInt()]?.let {
            return it
        }
        val frag = StudentDetailsFragment.newInstance(student, gradable)
        frag.setInteractionListener(listener)
        frag.automaticallyHandleFragments = false
        fragmentsMap[student.id.toInt()] = frag
        return frag
    }

    override fun getCount(): Int {
        return sortedStudents.size
    }

}
