/*
 * Drives the app's start-up, sign-in, password-reset, onboarding and main-screen drawer flows
 * under Robolectric against the shared TestServer. The tests assert on which activities start,
 * what text is visible, which cookies are held and what TeacherManager holds. Every test begins
 * from setUp's TestServer.use() call, and tearDown clears any downtime message a test set on the
 * server. The UI helpers follow each click or typed text with settle(), so fades and posted work
 * finish before a test asserts. Screens the app starts are read in order from the Robolectric
 * application shadow's queue of started activities, so a test that expects a chain of screens
 * takes them one at a time.
 */
package com.zalratia.teacher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.instabug.library.network.features.AppFeaturesFetcher
import com.instabug.library.settings.SettingsManager
import com.zalratia.teacher.app_info.AppInfoFragment
import com.zalratia.teacher.login.CleverLoginFragment
import com.zalratia.teacher.login.LoginActivity
import com.zalratia.teacher.main.MainActivity
import com.zalratia.teacher.onboarding.OnboardingActivity
import com.zalratia.teacher.other.DowntimeActivity
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.APIManager
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.splash.SplashActivity
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.showBusyView
import java.net.ServerSocket
import java.time.Duration
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartupAndAccountTest {
    /**
     * This is a getter, not a stored field, so each use reads TestServer.server at call time,
     * after setUp has run.
     */
    private val server get() = TestServer.server

    @Before
    fun setUp() {
        TestServer.use()
    }

    @After
    fun tearDown() {
        // Downtime is server state that outlives the test. Clearing it keeps a later launch from
        // ending on DowntimeActivity, which is where the downtime test shows a set message leads.
        server.setDowntime(null)
    }

    // ---- helpers ----

    /** Runs animations and posted work (buttons enable at the end of a fade). */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * performClick runs the listener synchronously. The settle that follows lets work the listener
     * posted, and any fade it started, complete.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    /** Clicks the view showing [text], or its nearest clickable parent (e.g. a drawer row). */
    private fun clickText(activity: Activity, text: String) {
        // Searches the view tree depth-first in child order and returns the first TextView whose
        // whole text equals the target exactly.
        fun find(view: View): View? {
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view = find(activity.window.decorView) ?: throw AssertionError("no view shows $text")
        // Climbs parent by parent until it reaches a clickable view. If nothing up to the decor
        // view is clickable, the cast of the view root fails with ClassCastException instead of
        // looping.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        settle()
    }

    /**
     * setText skips the keyboard but still fires the field's text watchers. settle then lets
     * whatever they trigger run.
     */
    private fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
        settle()
    }

    /**
     * Matches by prefix, so "Sign in failed" also matches a longer message that begins with those
     * words.
     */
    private fun sees(activity: Activity, text: String) = visibleTexts(activity).any { it.startsWith(text) }

    /** An address where nothing answers: every request to it fails. */
    private fun deadServer() = ServerSocket(0).use { "http://localhost:${it.localPort}" }

    /**
     * Returns the cookies the app's OkHttp client would send to the test server's base URL. An
     * empty list means the session was cleared.
     */
    private fun cookies() = APIClient.client.cookieJar().loadForRequest(HttpUrl.parse(server.baseUrl())!!)

    /**
     * Sets the onboarding-complete flag in the app's preference file. commit() writes it
     * synchronously, before the next launch reads it. With the flag set, sign-in reaches
     * MainActivity instead of OnboardingActivity, as the Google sign-in test shows.
     */
    private fun storeOnboarded() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putBoolean(app.getString(R.string.onboarding_complete_key), true).commit()
    }

    /**
     * Reading nextStartedActivity also removes the head of the queue, so this check consumes one
     * entry when one is present.
     */
    private fun noActivityStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity == null

    /**
     * The cast makes the test fail with ClassCastException whenever the launch ends anywhere other
     * than LoginActivity.
     */
    private fun startLogin(): LoginActivity = launchApp() as LoginActivity

    /** MainActivity as the app started it; its camera-permission request (an intent with no component,
     *  which nextActivity can't start) is taken off the queue. */
    private fun asMain(activity: Activity): MainActivity {
        assertTrue(activity.javaClass.name, activity is MainActivity)
        // The result is discarded on purpose. Only taking the entry off the queue matters, so the
        // next read of the queue returns whatever the app starts after it.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return activity as MainActivity
    }

    /** launchApp for a start that ends at MainActivity. */
    private fun startToMain(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // setup() takes SplashActivity through create, start and resume with the package's launch
        // intent. The screen it moves on to is then taken from the started-activity queue.
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        return asMain(nextActivity())
    }

    /**
     * The order matters. A signed-in teacher with onboarding marked done is what makes the launch
     * end at MainActivity.
     */
    private fun signedInMain(): MainActivity {
        signIn()
        storeOnboarded()
        return startToMain()
    }

    private fun drawerItem(main: MainActivity, text: String) {
        // The drawer is opened and settled first so its rows exist and can be clicked. clickText
        // then climbs from a row's label to the clickable row.
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        settle()
        clickText(main, text)
    }

    // ---- start-up ----

    @Test
    fun downtimeShowsExpectedUptimeAndTenLogoTapsOpenAppInfo() {
        // With a downtime message set on the server, the launch ends on DowntimeActivity, which
        // shows that message.
        server.setDowntime("Back online at 6 PM")
        val downtime = launchApp()
        assertTrue(downtime.javaClass.name, downtime is DowntimeActivity)
        assertTrue(sees(downtime, "Back online at 6 PM"))

        val logo = downtime.findViewById<View>(R.id.downtime_logo_image_view)
        // Nine taps must not yet show AppInfoFragment, but the tenth does, so the threshold is
        // exactly ten taps.
        repeat(9) { logo.performClick() }
        settle()
        val manager = (downtime as AppCompatActivity).supportFragmentManager
        assertFalse(manager.findFragmentById(R.id.downtime_fragment_container) is AppInfoFragment)
        logo.performClick()
        settle()
        assertTrue(manager.findFragmentById(R.id.downtime_fragment_container) is AppInfoFragment)
        assertTrue(sees(downtime, "Version: 1.0"))
        assertTrue(sees(downtime, "Build: 1"))
        // App info also shows the base URL the app is using, which here is the test server's.
        assertTrue(sees(downtime, server.baseUrl()))
    }

    @Test
    fun failedDowntimeProbeGoesOnToLogin() {
        // A base URL with no listener makes the downtime probe fail. The start must still reach
        // login rather than stop.
        APIManager.setCustomBaseURL(deadServer())
        assertTrue(launchApp() is LoginActivity)
    }

    @Test
    fun instabugFeaturesFetchedAtStartKeepTheirHashWhileUnchanged() {
        // App.onCreate started the Instabug stand-in, whose features fetch goes out two seconds later
        SettingsManager.getInstance().featuresHash = null
        // Clearing the hash and then waiting for it to return proves that the start-up fetch ran
        // and stored a hash.
        waitUntil { SettingsManager.getInstance().featuresHash != null }
        val hash = SettingsManager.getInstance().featuresHash
        var answer: String? = "none"
        // A second fetch right away. The "none" sentinel lets the wait tell a null success apart
        // from a callback that has not arrived yet.
        AppFeaturesFetcher.getInstance().fetchFeatures(RuntimeEnvironment.getApplication(), object : com.instabug.library.network.Request.Callbacks<String, Throwable> {
            override fun onSucceeded(response: String?) { answer = response }
            override fun onFailed(error: Throwable) { answer = "failed: $error" }
        })
        waitUntil { answer != "none" }
        assertNull(answer) // 304: the features did not change
        // A response saying nothing changed must leave the stored hash as it was.
        assertEquals(hash, SettingsManager.getInstance().featuresHash)
    }

    // ---- sign in ----

    @Test
    fun emailSignInReachesOnboardingWithClassroomsLoaded() {
        // Email and password sign-in. Onboarding is not stored, so the next screen is
        // OnboardingActivity.
        val login = startLogin()
        type(login, R.id.login_email_edit_text, "ann@example.org")
        type(login, R.id.login_password_edit_text, "secret123")
        click(login, R.id.login_button)
        assertTrue(nextActivity() is OnboardingActivity)
        // The titles are sorted so the check does not depend on the order in which the classrooms
        // arrive.
        assertEquals(listOf("Math 7", "Math 7 Team", "Science 7"), TeacherManager.loggedInTeacher!!.classrooms.map { it.title }.sorted())
    }

    @Test
    fun wrongPasswordEmptyFieldAndRefusedGoogleTokenStayOnFormWithMessage() {
        val login = startLogin()
        // Each failed attempt must show the message, keep LoginActivity open and start no
        // activity. waitUntil is used because the reply arrives asynchronously.
        fun attempt(email: String, password: String, button: Int) {
            type(login, R.id.login_email_edit_text, email)
            type(login, R.id.login_password_edit_text, password)
            click(login, button)
            waitUntil { sees(login, "Sign in failed") }
            assertFalse(login.isFinishing)
            assertTrue(noActivityStarted())
        }
        attempt("ann@example.org", "wrong", R.id.login_button)
        attempt("ann@example.org", "", R.id.login_button)
        // A Google attempt for an email the server does not know. It must fail in the same way as
        // the two email attempts.
        attempt("nobody@example.org", "", R.id.login_google_button)
        assertNull(TeacherManager.loggedInTeacher)
        // A new attempt while the last one's busy overlay still fades out keeps an overlay up.
        login.showBusyView()
        settle()
        // hideBusyView starts a fade and showBusyView follows before the fade ends. After the
        // final settle, busy_view must still be present.
        login.hideBusyView()
        login.showBusyView()
        settle()
        assertNotNull(login.findViewById<View>(R.id.busy_view))
    }

    @Test
    fun googleSignInWithAcceptedTokenGoesOn() {
        // Onboarding is stored first, so the accepted Google sign-in goes straight to
        // MainActivity.
        storeOnboarded()
        val login = startLogin()
        type(login, R.id.login_email_edit_text, "ann@example.org")
        click(login, R.id.login_google_button)
        asMain(nextActivity())
        assertEquals("ann@example.org", TeacherManager.loggedInTeacher!!.email)
    }

    @Test
    fun cleverLoadsAuthPageWithMobileCookieAndItsSessionSignsIn() {
        val login = startLogin()
        // Tapping Clever opens CleverLoginFragment, whose web view loads the server's /auth/clever
        // page.
        click(login, R.id.login_clever_button)
        val clever = login.supportFragmentManager.findFragmentById(R.id.login_fragment_container) as CleverLoginFragment
        val base = server.baseUrl()
        val web = shadowOf(clever.webView)
        assertEquals("$base/auth/clever", web.lastLoadedUrl)
        val cookieManager = CookieManager.getInstance()
        // The app has put mobile_sso=true into the WebView cookie store for the base URL, so the
        // page request carries it.
        assertTrue(cookieManager.getCookie(base).contains("mobile_sso=true"))

        // The page's form, as the web view would post it; its answer's cookies land in the web view.
        val post = Request.Builder().url("$base/auth/clever").header("Cookie", cookieManager.getCookie(base))
            .post(FormBody.Builder().add("email", "ann@example.org").add("password", "secret123").build()).build()
        var setCookies: List<String>? = null
        // The blocking call runs on its own thread, and join() waits for it, so setCookies is
        // filled before the next line reads it.
        Thread { setCookies = OkHttpClient().newCall(post).execute().headers("Set-Cookie") }.apply { start(); join() }
        setCookies!!.forEach { cookieManager.setCookie(base, it) }
        // onPageFinished is fired by hand for the finished page. With the session cookie now in
        // the web view's store, the app signs in and moves on.
        web.webViewClient.onPageFinished(clever.webView, "$base/auth/clever")
        assertTrue(nextActivity() is OnboardingActivity)
        assertEquals(17L, TeacherManager.loggedInTeacher!!.id)
    }

    // ---- reset password ----

    private fun forgotPassword(email: String): Activity {
        // Opens the forgot-password form from login, types the email and submits. It returns the
        // login activity so the caller can check the result.
        val login = startLogin()
        click(login, R.id.login_forgot_password_button)
        type(login, R.id.forgot_password_email, email)
        click(login, R.id.forgot_password_button)
        return login
    }

    @Test
    fun resetPasswordForKnownEmailShowsEmailSent() {
        val login = forgotPassword("ann@example.org")
        waitUntil { sees(login, "Email Sent.") }
    }

    @Test
    fun resetPasswordMalformedEmailAndServerFailureShowTheirMessages() {
        val malformed = forgotPassword("ann.example.org")
        // A malformed address is rejected on the form and shown as the input layout's error text.
        assertEquals("Invalid Email Format", malformed.findViewById<TextInputLayout>(R.id.forgot_password_email_layout).error)

        // With nothing listening at the base URL, the reset request fails and the failure message
        // appears.
        APIManager.setCustomBaseURL(deadServer())
        val failed = forgotPassword("ann@example.org")
        waitUntil { sees(failed, "There was a problem trying to reset your password.") }
    }

    // ---- onboarding ----

    @Test
    fun onboardingPagesGoBothWaysAndDoneOpensMainOnEveryStart() {
        // Signed in but not onboarded, so the launch ends on OnboardingActivity.
        signIn()
        val onboarding = launchApp()
        assertTrue(onboarding.javaClass.name, onboarding is OnboardingActivity)
        val pager = onboarding.findViewById<ViewPager>(R.id.onboarding_view_pager)
        val done = onboarding.findViewById<Button>(R.id.onboarding_done_button)
        // Three forward taps reach page index 3, where done is visible. One step back to index 2
        // makes done INVISIBLE, which hides it but keeps its space.
        repeat(3) { click(onboarding, R.id.onboarding_forward_button) }
        assertEquals(3, pager.currentItem)
        assertEquals(View.VISIBLE, done.visibility)
        click(onboarding, R.id.onboarding_backward_button)
        assertEquals(2, pager.currentItem)
        assertEquals(View.INVISIBLE, done.visibility)
        click(onboarding, R.id.onboarding_forward_button)
        click(onboarding, R.id.onboarding_done_button)
        // Done finishes onboarding and opens MainActivity. startToMain then shows that a fresh
        // start also goes straight to MainActivity, so completion was saved.
        assertTrue(onboarding.isFinishing)
        asMain(nextActivity())
        startToMain()
    }

    // ---- main screen's drawer ----

    @Test
    fun appInfoFromDrawerAfterTenLogoTapsSavesChangedUrlAndSignsOut() {
        val main = signedInMain()
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        val logo = nav.getHeaderView(0).findViewById<View>(R.id.nav_logo_image_view)
        // Nine logo taps leave App Info hidden in the drawer menu. The tenth tap reveals it, and
        // then the item is clicked.
        repeat(9) { logo.performClick() }
        assertFalse(nav.menu.findItem(R.id.nav_app_info).isVisible)
        logo.performClick()
        drawerItem(main, "App Info")
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is AppInfoFragment)
        assertTrue(sees(main, "Version: 1.0"))
        assertTrue(sees(main, "Build: 1"))
        val save = main.findViewById<Button>(R.id.app_info_save_button)
        // Save stays disabled until the URL text is changed.
        assertFalse(save.isEnabled)

        // The same server under a different host string, so the URL really differs but requests
        // still reach the test server.
        val newUrl = server.baseUrl().replace("localhost", "127.0.0.1")
        main.findViewById<TextInputLayout>(R.id.app_info_url_text_input_layout).editText!!.apply {
            assertEquals(server.baseUrl(), text.toString())
            setText(newUrl)
        }
        settle()
        assertTrue(save.isEnabled)
        save.performClick()
        settle()
        // Save alone does not switch the URL; it opens a confirmation dialog. Only that dialog's
        // positive button applies the new URL.
        assertEquals(server.baseUrl(), APIManager.baseURL())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Applying the URL also signs out. The teacher and cookies are cleared, and MainActivity
        // finishes so SplashActivity can start again.
        assertEquals(newUrl, APIManager.baseURL())
        assertNull(TeacherManager.loggedInTeacher)
        assertTrue(cookies().isEmpty())
        assertTrue(main.isFinishing)
        assertTrue(nextActivity() is SplashActivity)
    }

    @Test
    fun logoutFromDrawerClearsSessionAndReturnsToLogin() {
        val main = signedInMain()
        // A signed-in session holds cookies, which is what makes the empty check after logout
        // meaningful.
        assertFalse(cookies().isEmpty())
        drawerItem(main, "Logout")
        assertTrue(cookies().isEmpty())
        assertNull(TeacherManager.loggedInTeacher)
        // the splash starts a fresh task: no signed-in screen stays beneath it
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The splash then moves on to login by itself, and a fresh launch also ends on login.
        assertTrue(nextActivity() is SplashActivity)
        assertTrue(nextActivity() is LoginActivity)
        assertTrue(launchApp() is LoginActivity)
    }
}
