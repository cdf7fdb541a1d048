/*
 * Holds a teacher record that Gson fills by JSON key and that passes between Android components as
 * a Parcelable. The parcel constructor must read fields in exactly the order writeToParcel writes
 * them. The classroom list is the shared state: updateClassroom edits it in place, and the other
 * methods read it.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Teacher() : Parcelable {

    @SerializedName("id") var id: Long = -1L
    @SerializedName("first_name") var firstName: String = ""
    @SerializedName("last_name") var lastName: String = ""
    @SerializedName("title") var title: String = ""
    @SerializedName("email") var email: String = ""
    @SerializedName("classrooms") var classrooms: MutableList<Classroom> = mutableListOf()
    @SerializedName("school_id") var schoolId: Long? = null
    @SerializedName("district_id") var districtId: Long? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        firstName = parcel.readString() ?: ""
        lastName = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        // The optional ids travel as strings, so a null id writes a null string and reads back as
        // null rather than as a number.
        schoolId = parcel.readString()?.toLongOrNull()
        email = parcel.readString() ?: ""
        districtId = parcel.readString()?.toLongOrNull()

        // Read last to match the writeList call at the end of writeToParcel; the classroom class
        // loader lets each element be rebuilt.
        classrooms = parcel.readArrayList(Classroom::class.java.classLoader) as ArrayList<Classroom>
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString(firstName)
        dest?.writeString(lastName)
        dest?.writeString(title)
        dest?.writeString(schoolId?.let { "$it" })
        dest?.writeString(email)
        dest?.writeString(districtId?.toString())
        dest?.writeList(classrooms)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every entry sharing the new classroom's id is removed, and the new one is appended, so its
     * position can move to the end; an unknown id is simply appended.
     */
    fun updateClassroom(newClassroom: Classroom) {
        if (classrooms.any { it.id == newClassroom.id }) {
            // Matched by id, since Classroom has no equals of its own.
            classrooms.removeAll { it.id == newClassroom.id }
        }
        classrooms.add(newClassroom)
    }

    /**
     * Builds search items per classroom, its kept assessments first and then all its benchmarks,
     * and sets each item's classroom back-reference along the way. Objectives are linked inside
     * the assessment loop, so a classroom with no assessments leaves its objectives unlinked.
     */
    fun allAssessmentsForSearch(): ArrayList<AssessmentSearchWrapper> {
        val assessmentListData = arrayListOf<AssessmentSearchWrapper>()
        for (classroom in classrooms) {
            for (assessment in classroom.assessments) {
                assessment.classroom = classroom
                for(objective in classroom.objectives) {
                    objective.classroom = classroom
                }
                // Only standalone assessments are listed: one tied to a benchmark or a parent, or
                // one with no title, is linked to its classroom but skipped.
                if (assessment.benchmarkId == null &&
                    assessment.parentAssessmentId == null &&
                    assessment.title != null) assessmentListData.add(AssessmentSearchItem(assessment))
            }
            for (benchmark in classroom.benchmarks) {
                benchmark.classroom = classroom
                assessmentListData.add(BenchmarkSearchItem(benchmark))
            }
        }
        return assessmentListData
    }



    /**
     * Keeps classrooms whose teacherId equals this teacher's id and sorts them by ascending
     * priority; a null teacherId throws at the non-null assertion.
     */
    fun teacherClassrooms(): MutableList<Classroom> {
        val classroomsTeaching: MutableList<Classroom> = mutableListOf()
        for (classroom in classrooms) {
            if (classroom.teacherId!! == id) {
                classroomsTeaching.add(classroom)
            }
        }
        classroomsTeaching.sortBy { it.priority }
        return classroomsTeaching
    }

    /**
     * Keeps the remaining classrooms in list order, unsorted.
     */
    fun collaboratingClassrooms(): ArrayList<Classroom> {
        val classroomsCollaborating: ArrayList<Classroom> = arrayListOf()
        for (classroom in classrooms) {
            if (classroom.teacherId!! != id) {
                classroomsCollaborating.add(classroom)
            }
        }
        return classroomsCollaborating
    }

    /**
     * Returns the first classroom whose id matches ignoring case, or null when none does; the
     * parameter shadows the teacher's own id.
     */
    fun getClassroomWithId(id: String): Classroom? {
        for (classroom in classrooms) {
            if (classroom.id.equals(id, true)) {
                return classroom
            }
        }
        return null
    }

    companion object CREATOR : Parcelable.Creator<Teacher> {
        override fun createFromParcel(parcel: Parcel): Teacher {
            return Teacher(parcel)
        }

        override fun newArray(size: Int): Array<Teacher?> {
            return arrayOfNulls(size)
        }
    }
}
