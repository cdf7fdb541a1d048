/*
 * Student sort orders, each with a readable label in stateName.
 */
package com.zalratia.teacher.singletons

enum class StudentSortState(val stateName: String) {
    StudentName("Student Name"),
    MasteryToRemediation("Mastery to Remediation"),
    RemediationToMastery("Remediation to Mastery")
}
