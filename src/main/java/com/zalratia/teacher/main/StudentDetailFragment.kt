package com.zalratia.teacher.main

/**
 * Argument keys for the fragment's bundle.
 */
private const val ARG_CLASSROOM = "classroom"
private const val ARG_STUDENT = "student"
