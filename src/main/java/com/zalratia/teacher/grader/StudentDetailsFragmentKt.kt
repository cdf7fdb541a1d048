@file:JvmName("StudentDetailsFragmentKt")

package com.zalratia.teacher.grader

/**
 * Keys for student and gradable in arguments; newInstance stores neither value under them.
 */
private const val ARG_STUDENT = "student"
private const val ARG_GRADABLE = "gradable"
