/*
 * Checks under Robolectric that launching the app with nobody signed in ends on LoginActivity and
 * shows "Sign In". setUp calls TestServer.use() before the test runs.
 */
package com.zalratia.teacher

import com.zalratia.teacher.login.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        TestServer.use()
    }

    @Test
    fun launcherWithNobodySignedInReachesLogin() {
        val activity = launchApp()
        assertTrue(activity.javaClass.name, activity is LoginActivity)
        assertTrue(visibleTexts(activity).contains("Sign In"))
    }
}
