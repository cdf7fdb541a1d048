package com.zalratia.teacher

import android.app.Application
import android.content.Context

/**
 * The application object. It is reachable everywhere through instance, which onCreate sets before
 * any activity starts, so code without a context of its own (models, singletons) can get one.
 */
class App : Application() {

    companion object {
        var instance: App? = null

        /**
         * Throws NullPointerException if called before onCreate has set instance.
         */
        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set right after super.onCreate so anything run later in startup already finds a context.
        instance = this
        // Feedback (BugReporting) needs Instabug started; the token is a placeholder of the stand-in.
        com.instabug.library.Instabug.Builder(this, "stub-app-token").build()
    }
}
