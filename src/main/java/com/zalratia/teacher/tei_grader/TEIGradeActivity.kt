package com.zalratia.teacher.tei_grader

/**
 * Saved-state key names; changing them loses state restored from an earlier save.
 */
private const val STATE_GRADABLE_HASH = "gradable_hash"

private const val STATE_SELECTED_STUDENT = "selected_student"

private const val STATE_SELECTED_ASSESSMENT_ITEM_ID = "assessment_item_id"

private const val STATE_SORT_STATE = "sort_state"
