package com.zalratia.teacher.grader

private const val ARG_GRADABLE_HASH: String = "gradable_hash"
private const val ARG_STUDENT_ID: String = "student_id"
/**
 * Request codes must stay distinct so each activity result is routed to the right handler.
 */
private const val REQUEST_IMAGE_CAPTURE: Int = 1
private const val GALLERY_REQUEST: Int = 2
private const val EVIDENCE_DETAILS_REQUEST: Int = 3
private const val REQUEST_PHOTO_LIBRARY: Int = 500
