/*
 * Decides the first screen at launch: it shows a white indeterminate spinner, asks APIClient
 * whether the service is down, and only then refreshes the shared teacher through TeacherManager.
 * A downtime result opens DowntimeActivity with the expected uptime, while no downtime and a
 * failed check both fall through to checkLoginStatus. That method opens MainActivity or
 * OnboardingActivity after a successful refresh, depending on a stored onboarding flag, and
 * LoginActivity otherwise. Every route finishes the splash, so Back does not return to it.
 */
package com.zalratia.teacher.splash

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.zalratia.teacher.R
import com.zalratia.teacher.login.LoginActivity
import com.zalratia.teacher.main.MainActivity
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.onboarding.OnboardingActivity
import com.zalratia.teacher.other.DowntimeActivity
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.DowntimeCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.singletons.TeacherRefreshCallback
import java.io.IOException
import okhttp3.Call

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        findViewById<ProgressBar>(R.id.splash_progress_bar).run {
            isIndeterminate = true
            // Both the indeterminate and the progress drawables are tinted, so the bar is white
            // whichever mode draws it.
            indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }


        // Captured so the anonymous callbacks below can pass the activity as the Intent's Context;
        // inside them, this would be the callback object.
        val context = this

        APIClient.checkForDowntime(object : DowntimeCallback {
            override fun onDowntimeFound(expectedUptime: String) {
                val intent = Intent(context, DowntimeActivity::class.java).also {
                    // The uptime text travels under the key "expected_uptime", so any reader of
                    // this Intent has to use the same key.
                    it.putExtra("expected_uptime", expectedUptime)
                }
                startActivity(intent)
                finish()
            }

            override fun onDowntimeNotFound() {
                checkLoginStatus()
            }

            // A failed downtime check is treated like no downtime, so a network error at this step
            // does not stop launch.
            override fun onFailure(e: IOException, call: Call) {
                checkLoginStatus()
            }
        })
    }

    /**
     * Called from both non-downtime callbacks; each branch starts exactly one screen and then
     * finishes the splash.
     */
    fun checkLoginStatus() {
        val context = this
        // attempt to refresh the shared teacher
        TeacherManager.refreshTeacher(object : TeacherRefreshCallback {
            override fun refreshResult(teacher: Teacher?, success: Boolean) {
                if (success) {
                    val sharedPreferences: SharedPreferences? =
                        getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                    // A missing preferences object or an absent key both count as false, which
                    // sends the user to onboarding.
                    if (sharedPreferences?.getBoolean(getString(R.string.onboarding_complete_key), false) == true) {
                        val intent = Intent(context, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        val intent = Intent(context, OnboardingActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    // Any unsuccessful refresh leads to login; the teacher value passed to the
                    // callback is not used on either path.
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        })
    }
}
