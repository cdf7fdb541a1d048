package com.zalratia.teacher.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalratia.teacher.R
import com.zalratia.teacher.main.MainActivity
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.onboarding.OnboardingActivity
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.APIManager
import com.zalratia.teacher.singletons.LoginCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.singletons.TeacherRefreshCallback
import com.zalratia.teacher.stubs.GoogleSignInService
import com.zalratia.teacher.utilities.addFragment
import com.zalratia.teacher.utilities.dismissKeyboard
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.showBusyView
import java.io.IOException
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Response

/**
 * Sign-in screen: e-mail and password, Google, Clever, and password reset. A signed-in teacher
 * goes on to main or onboarding, the same way the splash screen routes.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var errorTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        emailEditText = findViewById(R.id.login_email_edit_text)
        passwordEditText = findViewById(R.id.login_password_edit_text)
        errorTextView = findViewById(R.id.login_error_text_view)

        findViewById<Button>(R.id.login_button).setOnClickListener {
            // Runs before the request so the keyboard, any old error and the idle state are gone
            // before a result can arrive.
            startLogin()
            APIClient.login(emailEditText.text.toString(), passwordEditText.text.toString(), loginCallback)
        }
        findViewById<Button>(R.id.login_google_button).setOnClickListener {
            startLogin()
            // Uses the id token for the e-mail typed in the field. The result goes through the
            // same callback as the password sign-in.
            APIClient.finishGoogleLogin(GoogleSignInService.idTokenFor(emailEditText.text.toString()), loginCallback)
        }
        findViewById<Button>(R.id.login_clever_button).setOnClickListener {
            // Clever and password reset open as fragments in the login container over the form.
            addFragment(CleverLoginFragment.newInstance(), R.id.login_fragment_container, true)
        }
        findViewById<Button>(R.id.login_forgot_password_button).setOnClickListener {
            addFragment(ForgotPasswordFragment.newInstance(), R.id.login_fragment_container, true)
        }
    }

    private fun startLogin() {
        dismissKeyboard()
        errorTextView.visibility = View.GONE
        showBusyView()
    }

    // OkHttp answers off the main thread, so both results are posted to the UI thread.
    private val loginCallback = object : LoginCallback {
        override fun onSuccess(loggedInTeacher: Teacher, response: Response, call: Call) {
            // Stored before the thread switch, so the teacher is set by the time the next screen
            // starts.
            TeacherManager.loggedInTeacher = loggedInTeacher
            runOnUiThread {
                hideBusyView()
                routeSignedInTeacher()
            }
        }

        override fun onFailure(e: IOException, call: Call) {
            runOnUiThread {
                hideBusyView()
                // The fields keep their text, so the teacher can correct them and try again.
                errorTextView.text = "Sign in failed. Please check your details and try again."
                errorTextView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Clever signs in inside CleverLoginFragment's web view, whose cookies the app's client does not
     * see: after each page its cookies for the server are handed to the client's cookie jar, and a
     * session that now gives the current teacher goes on as a sign-in.
     */
    fun cleverPageFinished() {
        // Returns quietly when the base URL doesn't parse or the web view holds no cookies for it
        // yet.
        val url = HttpUrl.parse(APIManager.baseURL()) ?: return
        val cookies = CookieManager.getInstance().getCookie(url.toString()) ?: return
        // CookieManager returns one "a=1; b=2" string. Each part is parsed as a cookie for the
        // server, and parts that don't parse are dropped.
        APIClient.client.cookieJar().saveFromResponse(url, cookies.split(";").mapNotNull { Cookie.parse(url, it.trim()) })
        // This runs after every page, so refreshes fail until Clever has signed in. Only a success
        // moves on; failures are ignored.
        TeacherManager.refreshTeacher(object : TeacherRefreshCallback {
            override fun refreshResult(teacher: Teacher?, success: Boolean) {
                // Routing touches the UI, so it is posted to the main thread whichever thread the
                // result arrives on.
                if (success) runOnUiThread { routeSignedInTeacher() }
            }
        })
    }

    /**
     * Main when onboarding is stored as complete, onboarding otherwise, as in
     * SplashActivity.checkLoginStatus.
     */
    private fun routeSignedInTeacher() {
        // The flag uses the same preference file and key strings as the splash screen. With no
        // stored flag (false), the teacher goes to onboarding.
        val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val next = if (sharedPreferences.getBoolean(getString(R.string.onboarding_complete_key), false)) {
            MainActivity::class.java
        } else {
            OnboardingActivity::class.java
        }
        startActivity(Intent(this, next))
        // Finished so that Back from the next screen doesn't return to sign-in.
        finish()
    }
}
