package com.zalratia.teacher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.instabug.library.network.Request
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.APIManager
import com.zalratia.teacher.singletons.LoginCallback
import com.zalratia.teacher.singletons.TeacherManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Response
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The stub backend, started once for all tests on a free port of this machine. */
object TestServer {
    /**
     * lazy: started by the first use(), then shared by every later test.
     */
    val server: StubServer by lazy { StubServer.start(0) }

    /** Reloads the seed data and points the app (the app's own setting) and the Instabug SDK at the test server. */
    fun use(): StubServer {
        server.reset()
        // Each test starts signed out, with no cookie or teacher left over from an earlier test.
        APIClient.clearCookies()
        TeacherManager.loggedInTeacher = null
        APIManager.setCustomBaseURL(server.baseUrl())
        Request.BASE_URL = server.baseUrl() + "/instabug"
        return server
    }
}

/** Signs in through the app's own login chain and keeps the teacher as the login screen does. */
fun signIn(email: String = "ann@example.org", password: String = "secret123"): Teacher {
    var teacher: Teacher? = null
    var failure: IOException? = null
    APIClient.login(email, password, object : LoginCallback {
        override fun onSuccess(loggedInTeacher: Teacher, response: Response, call: Call) { teacher = loggedInTeacher }
        override fun onFailure(e: IOException, call: Call) { failure = e }
    })
    // Either callback ends the wait; neither within 10 seconds fails with a timeout.
    waitUntil { teacher != null || failure != null }
    // A login failure fails the test here instead of returning without a teacher.
    failure?.let { throw it }
    TeacherManager.loggedInTeacher = teacher
    return teacher!!
}

/** Runs the main looper until [done] holds: network answers arrive on OkHttp's threads. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // Runs the tasks posted to the main thread first, so done() sees their effects.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Checked after done(), so a condition met at the deadline still passes.
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** Waits for the app to start an activity, and starts it as the system would. */
fun nextActivity(seconds: Int = 10): Activity {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var intent: Intent? = null
    // a permission request is an intent without a component: not a screen of the app
    waitUntil(seconds) { intent = app.nextStartedActivity; intent?.component != null }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent!!.component!!.className) as Class<Activity>
    // setup() takes the activity through create, start, resume and visible.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Starts the manifest's launcher activity and follows the activities it starts until one stays. */
fun launchApp(): Activity {
    val context = RuntimeEnvironment.getApplication()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(launch.component!!.className) as Class<Activity>
    var activity: Activity = Robolectric.buildActivity(type, launch).setup().get()
    while (true) {
        // A screen that starts no other within 5 seconds stays, so every launch takes at least 5
        // seconds.
        activity = try { nextActivity(5) } catch (e: AssertionError) { return activity }
    }
}

/** The texts a user sees on the activity's window. */
fun visibleTexts(activity: Activity): List<String> {
    val texts = ArrayList<String>()
    fun walk(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            // An empty field counts by its hint, as the user sees it.
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.toString().orEmpty() }
            if (text.isNotBlank()) texts.add(text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}

/** Every view of [type] under [root], shown or not, in tree order. */
fun <T> views(root: View, type: Class<T>): List<T> {
    val out = ArrayList<T>()
    fun walk(v: View) {
        if (type.isInstance(v)) out.add(type.cast(v)!!)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}
