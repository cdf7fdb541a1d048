/*
 * Mutable holder for one list of students, which starts empty.
 */
package com.zalratia.teacher.models

class StudentsList {
    var studentsList: ArrayList<Student> = ArrayList()
}
