/*
 * Declares two file-private argument key constants for this package.
 */
package com.zalratia.teacher.grader

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
