/*
 * Hosts the teacher's main screen. A navigation drawer swaps fragments into
 * main_fragment_container, and the activity serves as listener for those fragments, turning a
 * chosen classroom, assessment, benchmark or typed test ID into a pushed screen or an opened
 * grader. Assessments are fetched through APIClient callbacks, cached in
 * TeacherManager.cachedGradables by access hash, and checked for the teacher's access. The
 * matching grader activity is then started with that access hash as its only extra. The fragment
 * back stack drives the toolbar: with entries it shows an up arrow, and when empty it restores the
 * drawer toggle and the "My Trackers" title.
 */
package com.zalratia.teacher.main

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.obdera.sdk.OnErrorListener
import com.instabug.bug.BugReporting
import com.zalratia.teacher.R
import com.zalratia.teacher.app_info.AppInfoFragment
import com.zalratia.teacher.obdera.ObdeRaFragment
import com.zalratia.teacher.grader.GradeActivity
import com.zalratia.teacher.grader.SortMenuFragment
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Benchmark
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Material
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.raw_grader.RawScoreGraderActivity
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.ClassroomCallback
import com.zalratia.teacher.singletons.SocrativeCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.singletons.TestIDCallback
import com.zalratia.teacher.splash.SplashActivity
import com.zalratia.teacher.tei_grader.TEIGradeActivity
import com.zalratia.teacher.utilities.LOG_TAG
import com.zalratia.teacher.utilities.addFragment
import com.zalratia.teacher.utilities.getCurrentFragment
import com.zalratia.teacher.utilities.disableButton
import com.zalratia.teacher.utilities.dismissKeyboard
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.replaceFragment
import com.zalratia.teacher.utilities.showBusyView

import java.io.IOException

import kotlinx.android.synthetic.main.activity_main.*

import okhttp3.Call

/**
 * Request code sent with the camera and storage permission request in requestCameraPermission.
 */
private const val REQUEST_CAMERA = 100

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
                     TestIDFragment.OnFragmentInteractionListener,
                     TrackerListFragment.OnFragmentInteractionListener,
                     AssessmentSearchFragment.OnFragmentInteractionListener,
                     ObjectiveDetailFragment.OnFragmentInteractionListener,
                     BenchmarkDetailFragment.OnFragmentInteractionListener,
                     SortMenuFragment.OnSelectionChangedListener,
                     OnErrorListener
{

    // Counts taps on the drawer header logo. From the tenth tap onward (value 10 and up), the
    // setter makes the app-info menu item visible; each further tap only sets it visible again.
    private var logoTapCount = 0
        set(value) {
            field = value
            if (value > 9) {
                enableAppInfoMenuItem()
            }
        }

    // These fragments are reused whenever the drawer returns to their section. testIDFragment and
    // obdeRaFragment are created in onCreate, so they stay null if onCreate returns early for a
    // missing teacher.
    var testIDFragment: TestIDFragment? = null
    var trackerListFragment: TrackerListFragment? = null
    var obdeRaFragment: ObdeRaFragment? = null
    // Created eagerly, so the nav_search branch falls back to newInstance only if this is set to
    // null. The teacher is bound again on every selection.
    var assessmentSearchFragment: AssessmentSearchFragment? = AssessmentSearchFragment()
    var mDrawerToggle: ActionBarDrawerToggle? = null

    var navView: NavigationView? = null
    var rootView: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)
        // With no logged-in teacher nothing else is set up: the splash screen starts and this
        // activity finishes, so the drawer, the listeners and the fragment fields keep their
        // defaults.
        val teacher = TeacherManager.loggedInTeacher
        if (teacher == null) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        val trackerListFragment = TrackerListFragment.newInstance(teacher)
        rootView = findViewById<FrameLayout>(R.id.main_fragment_container)
        addFragment(trackerListFragment, R.id.main_fragment_container, false)
        title = "My Trackers"

        // The field keeps the same instance that was just added, so nav_trackers can put this
        // exact fragment back later.
        this.trackerListFragment = trackerListFragment
        testIDFragment = TestIDFragment()
        obdeRaFragment = ObdeRaFragment()

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Hides the soft keyboard once the drawer opens or starts to move. A slideOffset of 0
        // means fully closed, so resting closed does not trigger it.
        val drawerToggle = object : ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                dismissKeyboard()
            }
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (slideOffset != 0f) {
                    dismissKeyboard()
                }
                super.onDrawerSlide(drawerView, slideOffset)
            }
        }
        drawer.addDrawerListener(drawerToggle)
        // Matches the toggle icon to the drawer's current open or closed state.
        drawerToggle.syncState()
        mDrawerToggle = drawerToggle

        val navView = findViewById<NavigationView>(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)
        fillNavWithTeacher(TeacherManager.loggedInTeacher)
        nav_view.menu.getItem(0).isChecked = true

        this.navView = nav_view

        // The app-info menu item is unlocked only by tapping the header logo, counted through
        // logoTapCount.
        if (nav_view.headerCount > 0) {
            val navHeader = nav_view.getHeaderView(0)
            val logoImageView = navHeader.findViewById<ImageView>(R.id.nav_logo_image_view)
            logoImageView.setOnClickListener {
                logoTapCount += 1
            }
        }

        supportFragmentManager.addOnBackStackChangedListener {
            // With fragments on the back stack, the hamburger is swapped for an up arrow. That
            // arrow runs onBackPressed, which closes an open drawer first and otherwise pops one
            // entry.
            if (supportFragmentManager.backStackEntryCount > 0) {
                mDrawerToggle?.isDrawerIndicatorEnabled = false
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                mDrawerToggle?.toolbarNavigationClickListener = View.OnClickListener { onBackPressed() }
            } else {
                // Back at the root, the drawer toggle returns and the title is reset, because
                // onClassroomSelected replaced it with the classroom title.
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
                mDrawerToggle?.isDrawerIndicatorEnabled = true
                mDrawerToggle?.toolbarNavigationClickListener = null
                title = "My Trackers"
            }
        }

        // Runs on every onCreate that gets past the teacher check, with no check for an existing
        // grant first.
        requestCameraPermission()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun requestCameraPermission() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)

        Log.i(LOG_TAG, "CAMERA permission has NOT been granted. Requesting permission.")
        // shouldShowRequestPermissionRationale returns true after the user has denied before
        // (without choosing never ask again). In that case a dialog explains why, and its Ok
        // button makes the request; otherwise the system prompt appears directly. Only CAMERA is
        // tested for the rationale, but both permissions are requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Log.i(LOG_TAG, "Scorekeeper need access to the camera to grade assessments and capture evidence.")
            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("Scorekeeper need access to the camera to grade assessments and capture evidence.")
                .setPositiveButton("Ok") { _, _ -> ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA) }
                .create()
                .show()
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA)
        }
    }

    override fun onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does it fall through to
        // popping the back stack or leaving the activity.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_trackers -> {
                // Each section checks the current fragment first, so choosing the section already
                // on screen does not replace a fragment with itself.
                if (getCurrentFragment() !is TrackerListFragment) {
                    trackerListFragment?.let {
                        replaceFragment(it, R.id.main_fragment_container)
                        title = "My Trackers"
                    }
                }
            }
            R.id.nav_test_id -> {
                if (getCurrentFragment() !is TestIDFragment) {
                    testIDFragment?.let {
                        replaceFragment(it, R.id.main_fragment_container)
                        title = "Test ID"
                    }
                }
            }
            R.id.nav_compose_test -> {
                if (getCurrentFragment() !is ObdeRaFragment) {
                    obdeRaFragment?.let {
                        replaceFragment(it, R.id.main_fragment_container)
                        title = "ObdeRa"
                    }
                }
            }
            R.id.nav_socrative -> {
                // Socrative opens outside the app. With a logged-in teacher, the API's login URL
                // is used; if that request fails, or there is no teacher, the public site opens
                // instead.
                TeacherManager.loggedInTeacher?.let {
                    APIClient.getSocrativeLoginURL(it,
                    object : SocrativeCallback {
                        override fun onSuccess(url: String) {
                            val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                            startActivity(intent)
                        }

                        override fun onFailure(e: IOException?, call: Call?) {
                            val intent = Intent(Intent.ACTION_VIEW, "https://www.socrative.com/".toUri())
                            startActivity(intent)
                        }
                    })
                } ?: run {
                    val intent = Intent(Intent.ACTION_VIEW, "https://www.socrative.com/".toUri())
                    startActivity(intent)
                }
            }
            R.id.nav_search -> {
                val teacher = TeacherManager.loggedInTeacher
                // Needs a logged-in teacher. The teacher is bound on each visit, so a reused
                // fragment always reflects whoever is logged in now.
                if (getCurrentFragment() !is AssessmentSearchFragment && teacher != null) {
                    val assessmentSearchFragment = assessmentSearchFragment ?: AssessmentSearchFragment.newInstance(teacher)
                    this.assessmentSearchFragment = assessmentSearchFragment
                    assessmentSearchFragment.bindTeacher(teacher)
                    replaceFragment(assessmentSearchFragment, R.id.main_fragment_container)
                    title = "Assessments"
                }
            }
            R.id.nav_app_info -> {
                // No instance is kept for app info: a new fragment is built on each visit, and the
                // title is left unchanged.
                if (getCurrentFragment() !is AppInfoFragment) {
                    replaceFragment(AppInfoFragment(), R.id.main_fragment_container)
                }
            }
            R.id.nav_feedback -> {
                BugReporting.show(1)
            }
            R.id.nav_logout -> {
                // This branch itself starts no activity and does not finish this one; what follows
                // logout is up to TeacherManager.
                TeacherManager.logout()
            }
        }

        // The drawer closes after any item, including those that only open a browser or the
        // feedback screen.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onError(message: String?) {
        Log.d(LOG_TAG, "Error: $message")
    }

    override fun onSelectionChanged(option: SortOption, index: Int) {
    }

    // Builds the header greeting. For example, title "Dr." and last name "Ng" give "Welcome Dr.
    // Ng!", and a null teacher gives "Welcome!". Nothing happens when the header has not been
    // inflated.
    fun fillNavWithTeacher(teacher: Teacher?) {
        val navView = findViewById<NavigationView>(R.id.nav_view)
        if (navView.headerCount > 0) {
            val navHeader = navView.getHeaderView(0)
            val teacherTitle = navHeader.findViewById<TextView>(R.id.nav_teacher_text_view)
            val welcomeTxt = "Welcome" + (teacher?.let { " ${it.title} ${it.lastName}!" }?: "!")
            teacherTitle.text = welcomeTxt
        }
    }

    fun enableAppInfoMenuItem() {
        // The safe calls make this a no-op until onCreate has stored navView.
        navView?.menu?.findItem(R.id.nav_app_info)?.setVisible(true)
    }

    // Turns a chosen assessment into its full gradable by its default access hash. The busy view
    // stays up until openGradable hides it on success, or the failure callback hides it.
    private fun handleAssessmentSelection(assessment: Assessment) {
        showBusyView()
        APIClient.getAssessmentFromAccessHash(assessment.defaultAccessHash, object : TestIDCallback {
            override fun onSuccess(gradable: Gradable, jsonString: String, call: Call) {
                openGradable(gradable)
            }

            override fun onFailure(e: IOException, call: Call) {
                Log.d(LOG_TAG, "Error getting gradable")
                hideBusyView()
            }
        })
    }

    fun openGradable(gradable: Gradable) {
        // Cached before any check, so even a gradable that is then refused stays in
        // cachedGradables under its access hash.
        TeacherManager.cachedGradables.put(gradable.accessHash, gradable)
        hideBusyView()

        // A missing teacher at this point logs out. A gradable with no assessments returns with no
        // message.
        val teacher = TeacherManager.loggedInTeacher ?: run {
            TeacherManager.logout()
            return
        }
        val assessment: Assessment = gradable.assessments.firstOrNull() ?: run {
            return
        }
        val material: Material? = assessment.material
        val classroom = gradable.classroom
        // Access is granted in this order. First, the classroom's own teacher. Next, for a
        // district benchmark, it must be available and list the teacher's school id as a string.
        // Next, for a classroom in a team, it must be among the teacher's collaborating
        // classrooms. A gradable with no classroom never has access. Example: teacher id 7 on a
        // classroom whose teacherId is 7 passes even if the benchmark is unavailable.
        val hasAccess: Boolean = classroom?.let {
            val classTeacherID = classroom.teacherId
            if (classTeacherID != null && classTeacherID == teacher.id) {
                true
            } else if (material?.isDistrictBenchmark == true) {
                material.isAvailable && material.availableBenchmarkSchools.contains(teacher.schoolId.toString())
            } else if (classroom.teamId != null) {
                teacher.collaboratingClassrooms().any {
                    classroom.id == it.id
                }
            } else {
                false
            }
        } ?: false

        if (!hasAccess) {
            Snackbar.make(rootView!!, "You do not have access to score this assessment", Snackbar.LENGTH_LONG).show()
            return
        }

        // Owners pass the access check even when a district benchmark is unavailable, so
        // availability is checked again here before a grader is chosen.
        if (material?.isDistrictBenchmark == true && !material.isAvailable) {
            Snackbar.make(rootView!!, "The assessment could not be opened. Please check that it is available and try again.", Snackbar.LENGTH_LONG).show()
        } else {
            // The grader is chosen by the first flag that is true: TEI, then ObdeRa scannable,
            // then raw score. A gradable with none of them gets an error snackbar.
            if (gradable.isTEI) {
                // Each grader receives only the access hash, which is the same key the gradable
                // was just cached under.
                runOnUiThread {
                    val intent = Intent(this, TEIGradeActivity::class.java)
                    intent.putExtra("gradable_access_hash", gradable.accessHash)
                    startActivity(intent)
                }
            } else if (gradable.isObderaScanable()) {
                runOnUiThread {
                    val intent = Intent(this, GradeActivity::class.java)
                    intent.putExtra("gradable_access_hash", gradable.accessHash)
                    startActivity(intent)
                }
            } else if (gradable.isRawScoreAssessment()) {
                runOnUiThread {
                    val intent = Intent(this, RawScoreGraderActivity::class.java)
                    intent.putExtra("gradable_access_hash", gradable.accessHash)
                    startActivity(intent)
                }
            } else {
                Snackbar.make(rootView!!, "There was a problem getting the assessment", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    // -------------------------------------------------
    // TestIDFragment.OnFragmentInteractionListener
    //--------------------------------------------------
    override fun onTestIdNextTapped(testID: String, button: Button?) {
        // Shows progress, disables the button and hides the keyboard, then chains two requests:
        // the test ID is resolved to a gradable, and the first assessment's classroomId is
        // resolved to its classroom.
        this.testIDFragment?.showProgressBar(true)
        disableButton(button)
        dismissKeyboard()
        APIClient.getAssessmentFromTestId(testID, object : TestIDCallback {
            override fun onSuccess(gradable: Gradable, jsonString: String, call: Call) {
                // A gradable with no assessments ends the flow here without showing any message.
                val assessment: Assessment = gradable.assessments.firstOrNull() ?: run {
                    return
                }
                APIClient.getClassroom(assessment.classroomId,
                    object : ClassroomCallback {
                        override fun onSuccess(classroom: Classroom, jsonString: String, call: Call) {
                            // The classroom is attached before caching, so the cached gradable and
                            // openGradable's access check both see it.
                            gradable.classroom = classroom
                            TeacherManager.cachedGradables.put(gradable.accessHash, gradable)

                            val teacher = TeacherManager.loggedInTeacher
                            val material = assessment.material
                            val classTeacherID = gradable.classroom?.teacherId

                            // These rules differ from openGradable's. For a district benchmark,
                            // the availability and school test replaces the owner match.
                            // Collaborating classrooms are checked without needing a teamId.
                            // Example: an owner opening a district benchmark that does not list
                            // their school fails here.
                            var hasAccess = classTeacherID == teacher?.id
                            if (teacher != null) {
                                if (material?.isDistrictBenchmark == true) {
                                    hasAccess = material.isAvailable && material.availableBenchmarkSchools?.contains(teacher.schoolId.toString()) ?: false
                                } else if (!hasAccess) {
                                    hasAccess = teacher.collaboratingClassrooms().any {
                                        gradable.classroom?.id == it.id
                                    }
                                }
                            }


                            // A pass here still goes through openGradable, which caches again and
                            // applies its own access check.
                            if (hasAccess) {
                                openGradable(gradable)
                            } else {
                                testIDFragment?.let { fragment ->
                                    fragment.hideProgressBar(false)
                                    // Error text is posted with runOnUiThread. The message is
                                    // shown only once rootView has been set.
                                    this@MainActivity.runOnUiThread {
                                        fragment.showError("No Access")
                                        rootView?.let {
                                            fragment.showErrorMessage("You do not have access to score this assessment")
                                        }
                                    }
                                }
                            }
                        }

                        // The test ID resolved, but the classroom could not be fetched.
                        override fun onFailure(e: IOException, call: Call) {
                            testIDFragment?.let { fragment ->
                                fragment.hideProgressBar(false)
                                this@MainActivity.runOnUiThread {
                                    fragment.showError("Error opening assessment")
                                    rootView?.let {
                                        fragment.showErrorMessage("An unexpected error occur while opening test id $testID. Please try again.")
                                    }
                                }
                            }
                        }
                    })
            }

            // The test ID lookup itself failed. The exception's localized message is shown when
            // there is one, otherwise a not-found message that names the ID.
            override fun onFailure(e: IOException, call: Call) {
                testIDFragment?.let { fragment ->
                    fragment.hideProgressBar(true)
                    this@MainActivity.runOnUiThread {
                        fragment.showError("Invalid Test ID")
                        rootView?.let {
                            fragment.showErrorMessage(e.localizedMessage ?: "The test id $testID could not be found")
                        }
                    }
                }
            }
        })
    }

    //-------------------------------------------------
    // TrackerListFragment.OnFragmentInteractionListener
    //--------------------------------------------------

    override fun onClassroomSelected(classroom: Classroom) {
        // Pushes the objectives list for the classroom with the back-stack flag set to true,
        // unlike the initial tracker list. The back-stack listener then shows the up arrow and
        // restores "My Trackers" on return.
        val curriculaFragment: Fragment = ObjectivesListFragment.newInstance(classroom)
        setTitle(classroom.title)
        addFragment(curriculaFragment, R.id.main_fragment_container, true)
    }


    //--------------------------------------------------
    // AssessmentSearchFragment.OnFragmentInteractionListener
    //--------------------------------------------------

    override fun onAssessmentSelected(assessment: Assessment) {
        handleAssessmentSelection(assessment)
    }

    //--------------------------------------------------
    // ObjectiveDetailFragment.OnFragmentInteractionListener
    //--------------------------------------------------

    override fun onBenchmarkSelected(benchmark: Benchmark, assessments: List<Assessment>) {
        // Only the first assessment of the benchmark is opened; an empty list does nothing.
        val assessment = assessments.firstOrNull() ?: return
        handleAssessmentSelection(assessment)
    }
}
