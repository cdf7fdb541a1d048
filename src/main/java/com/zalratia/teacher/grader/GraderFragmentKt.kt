package com.zalratia.teacher.grader

/**
 * Bundle and fragment-tag keys for the grader screen.
 */
const private val STUDENT_ARG = "student"
const private val GRADABLE_ARG = "gradeable"
const private val STUDENT_INFO_FRAG_ARG = "studentinfo_fragment"
const private val GRADE_CAM_FRAG_ARG = "obdera_fragment"
const private val SCORE_REPORT_FRAG_ARG = "scorereport_fragment"
const private val EDIT_ANSWER_FRAG_ARG = "editanswer_fragment"

/**
 * Request code for the answer-validation result.
 */
const private val VALIDATE_GC_ANSWERS_REQUEST = 700
