/*
 * One numbered option's possible answers and correct answer; all fields have defaults, so a
 * no-argument constructor exists.
 */
package com.zalratia.teacher.models

data class AssessmentItemOption(var id: Long = -1, var number: Int = 0, var possibleAnswers: ArrayList<String> = ArrayList(), var correctAnswer: String = "", var objectiveString: String = "", var typeName: String = "", var obdera: Boolean = false)
