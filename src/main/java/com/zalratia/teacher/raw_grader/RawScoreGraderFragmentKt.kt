package com.zalratia.teacher.raw_grader

/**
 * Bundle key for a Gradable argument in this package.
 */
private const val ARG_GRADABLE = "gradable"
