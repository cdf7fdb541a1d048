/*
 * TeacherManager reports refreshes here, passing null and false on failure.
 */
package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.Teacher

interface TeacherRefreshCallback {
    fun refreshResult(teacher: Teacher?, success: Boolean)
}
