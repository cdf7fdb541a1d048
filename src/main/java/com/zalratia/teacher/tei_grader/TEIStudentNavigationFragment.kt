/*
 * Declares two private argument-key constants visible only inside this file.
 */
package com.zalratia.teacher.tei_grader

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
