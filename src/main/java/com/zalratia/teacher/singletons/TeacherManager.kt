package com.zalratia.teacher.singletons

import android.content.Intent
import com.zalratia.teacher.App
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.splash.SplashActivity
import java.io.IOException
import java.util.HashMap
import okhttp3.Call
import okhttp3.Response

/**
 * Singleton class for managing a Teacher logging in
 */
object TeacherManager {

    // Current logged in teacher
    var loggedInTeacher: Teacher? = null

    // Mapping of classroom ID (string) -> cached Classroom
    var cachedClassrooms = HashMap<String, Classroom>()

    // Mapping of gradable key -> cached gradable
    var cachedGradables = HashMap<String, Gradable>()


    /**
     * Log out of account and remove cookies
     */
    fun logout() {
        // Cookies are cleared first, so later requests are not sent with the old session.
        APIClient.clearCookies()
        loggedInTeacher = null

        // Send the user back to the splash screen
        val intent = Intent(App.applicationContext(), SplashActivity::class.java)
        // CLEAR_TASK with NEW_TASK clears every activity of the task, so no signed-in screen stays
        // beneath the splash screen; NEW_TASK is also needed to start an activity from the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        App.applicationContext().startActivity(intent)
    }

    /**
     * Refresh logged in teacher in case any changes were made while the app was open
     */
    fun refreshTeacher(refreshCallback: TeacherRefreshCallback?) {
        APIClient.getCurrentTeacher(object : LoginCallback {
            override fun onSuccess(loggedInTeacher: Teacher, response: Response, call: Call) {
                // The qualified name is needed because the parameter shadows the singleton's
                // property.
                TeacherManager.loggedInTeacher = loggedInTeacher

                // Passes the new teacher and true; on failure the stored teacher stays unchanged.
                refreshCallback?.refreshResult(loggedInTeacher, true)

            }

            override fun onFailure(e: IOException, call: Call) {
                // Did not change teacher.
                refreshCallback?.refreshResult(null, false)
            }
        })
    }

}
