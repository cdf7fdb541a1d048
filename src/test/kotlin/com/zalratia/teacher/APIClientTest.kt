/*
 * Drives each APIClient job through the same callback interfaces the app uses, against TestServer,
 * and checks both the parsed result and the failure path. Outcome turns each asynchronous callback
 * into a value the test thread can wait for. The callback adapters (login, testId, created and the
 * local ones in each test) call ok or fail, and get or failure waits until one of them has run.
 * Most tests call signIn first, because jobs such as getCurrentTeacher fail without a session. The
 * helpers saveEvidence and saveRaw call get themselves, so they return the result or throw.
 */
package com.zalratia.teacher

import com.zalratia.teacher.helpers.EvidenceCredentials
import com.zalratia.teacher.helpers.EvidenceService
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Evidence
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Score
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.AnswerEditCallback
import com.zalratia.teacher.singletons.ClassroomCallback
import com.zalratia.teacher.singletons.CreateRawScoreCallback
import com.zalratia.teacher.singletons.DowntimeCallback
import com.zalratia.teacher.singletons.EvidenceCallback
import com.zalratia.teacher.singletons.LoginCallback
import com.zalratia.teacher.singletons.RawScoreCallback
import com.zalratia.teacher.singletons.SocrativeCallback
import com.zalratia.teacher.singletons.TestIDCallback
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every APIClient job, called as the app calls it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class APIClientTest {

    /** The outcome of one call: the value handed to onSuccess, or the failure. */
    private class Outcome<T> {
        @Volatile private var value: T? = null
        @Volatile private var error: Exception? = null
        @Volatile private var done = false
        fun ok(v: T) { value = v; done = true }
        /**
         * A null exception is replaced so that error is never null once the call has failed and
         * failure() can return it. AnswerEditCallback and SocrativeCallback allow a null
         * exception, and tests call fail(null) to turn an unwanted success into a failure.
         */
        fun fail(e: Exception?) { error = e ?: IOException("no exception"); done = true }
        /**
         * Waits for done, then rethrows a stored error as an AssertionError that keeps the message
         * and cause, so a failed call fails the test with the server's reason.
         */
        fun get(): T { waitUntil { done }; error?.let { throw AssertionError(it.message, it) }; return value!! }
        /**
         * The reverse of get, used where a call must fail: an unexpected success fails the test
         * and shows the value that came back.
         */
        fun failure(): Exception { waitUntil { done }; if (error == null) throw AssertionError("succeeded: $value"); return error!! }
    }

    /**
     * Adapts LoginCallback to an Outcome and drops the response and the call. It also serves
     * getCurrentTeacher, which reports through the same interface.
     */
    private fun login(o: Outcome<Teacher>) = object : LoginCallback {
        override fun onSuccess(loggedInTeacher: Teacher, response: Response, call: Call) = o.ok(loggedInTeacher)
        override fun onFailure(e: IOException, call: Call) = o.fail(e)
    }

    private fun testId(o: Outcome<Gradable>) = object : TestIDCallback {
        override fun onSuccess(testIDGradable: Gradable, jsonString: String, call: Call) = o.ok(testIDGradable)
        override fun onFailure(e: IOException, call: Call) = o.fail(e)
    }

    /**
     * Starts the lookup and returns the Outcome without waiting, so each test can choose get or
     * failure.
     */
    private fun byTestId(id: String) = Outcome<Gradable>().also { APIClient.getAssessmentFromTestId(id, testId(it)) }

    private fun created(o: Outcome<Assessment>) = object : CreateRawScoreCallback {
        // The raw JSON reply is turned into an Assessment here, so tests compare parsed fields
        // rather than text.
        override fun onSuccess(jsonString: String) = o.ok(Assessment.getRawAssessmentFromJSON(jsonString)!!)
        override fun onFailure(e: IOException, call: Call) = o.fail(e)
    }

    private fun saveEvidence(e: Evidence) = Outcome<Evidence>().also { o ->
        APIClient.saveEvidence(e, object : EvidenceCallback {
            override fun onSuccess(evidence: Evidence) = o.ok(evidence)
            override fun onFailure(e: IOException, call: Call) = o.fail(e)
        })
    }.get()

    /**
     * Looks the student up by id in the gradable first; the !! requires the id to belong to one of
     * its students.
     */
    private fun saveRaw(value: Int, studentId: Long, g: Gradable) = Outcome<Score>().also { o ->
        APIClient.saveRawScore(value, g.getStudentWithID(studentId)!!, g, object : RawScoreCallback {
            override fun onSuccess(score: Score) = o.ok(score)
            override fun onFailure(e: IOException, call: Call) = o.fail(e)
        })
    }.get()

    @Before
    fun setUp() {
        // Called before each test, so every test talks to TestServer.
        TestServer.use()
    }

    @Test
    fun signInLoadsTheTeacherWithFullClassrooms_wrongPasswordIsRefused() {
        // A wrong password must surface as an IOException thrown from signIn.
        assertThrows(IOException::class.java) { signIn(password = "wrong") }
        // Here success is the wrong outcome, so the roles are swapped: onSuccess fails the Outcome
        // and onFailure keeps the call so it can be inspected.
        val refused = Outcome<Call>().also { o ->
            APIClient.login("ann@example.org", "wrong", object : LoginCallback {
                override fun onSuccess(loggedInTeacher: Teacher, response: Response, call: Call) = o.fail(null)
                override fun onFailure(e: IOException, call: Call) = o.ok(call)
            })
        }.get()
        // The refused call's request must not carry the password as a URL query parameter.
        assertNull(refused.request().url().queryParameter("password"))
        val teacher = signIn()
        assertEquals("ann@example.org", teacher.email)
        // The teacher's own classrooms (55, 56) and collaborating ones (60) come back separately;
        // getCurrentTeacher later sees all three.
        assertEquals(listOf("55", "56"), teacher.teacherClassrooms().map { it.id })
        assertEquals(listOf("60"), teacher.collaboratingClassrooms().map { it.id })
        val math = teacher.getClassroomWithId("55")!!
        assertEquals(listOf("1001", "1002", "1003"), math.students.map { it.customId })
        // Classrooms arrive full from sign-in, with students, assessment scores and benchmark
        // access hashes already filled in.
        assertEquals(4, math.getAssessmentWithId(3001)!!.getScoreForStudent(math.getStudentWithId(902))!!.value)
        assertEquals("bench3hash", math.getBenchmarkWithID(3)!!.defaultAccessHash)
    }

    @Test
    fun currentTeacherNeedsASession() {
        val without = Outcome<Teacher>().also { APIClient.getCurrentTeacher(login(it)) }
        // Before any sign-in there is no session, so the call must fail with exactly this message.
        assertEquals("Error getting current teacher", without.failure().message)
        signIn()
        val with = Outcome<Teacher>().also { APIClient.getCurrentTeacher(login(it)) }.get()
        assertEquals(17L, with.id)
        assertEquals(3, with.classrooms.size)
    }

    @Test
    fun assessmentByTestIdAndAccessHashGetsTheClassroom_unknownTestIdFails() {
        signIn()
        val quiz = byTestId("MCQ7A1").get()
        assertEquals(listOf(3001L), quiz.assessments.map { it.id })
        assertEquals(3, quiz.sortedStudents.size)
        assertEquals("EX", quiz.masteryStringForStudent(quiz.getStudentWithID(902)))
        // Evidence for student 901 is expected in the order 8002 then 8001, not in id order.
        assertEquals(listOf(8002L, 8001L), quiz.getEvidenceForStudent(quiz.getStudentWithID(901)).map { it.id })

        // An access hash is looked up through the same TestIDCallback. A benchmark brings two
        // assessments and its own test id, and its mastery text is a percentage where the quiz
        // above gives a level abbreviation.
        val bench = Outcome<Gradable>().also { APIClient.getAssessmentFromAccessHash("bench3hash", testId(it)) }.get()
        assertEquals(listOf(3004L, 3005L), bench.assessments.map { it.id })
        assertEquals("BEN7D4", bench.testID)
        assertEquals("75%", bench.masteryStringForStudent(bench.getStudentWithID(903)))

        val tei = byTestId("TEI7C3").get()
        // The TEI quiz carries saved progress, here for one student only.
        assertEquals(listOf(912L), tei.scoreProgresses.map { it.studentId })

        assertEquals("The test id ZZZ999 could not be found", byTestId("ZZZ999").failure().message)
    }

    @Test
    fun classroomWithStudentsEvidenceAndAssessments_unknownIdFails() {
        signIn()
        fun classroom(id: Long) = Outcome<Classroom>().also { o ->
            APIClient.getClassroom(id, object : ClassroomCallback {
                override fun onSuccess(classroom: Classroom, jsonString: String, call: Call) = o.ok(classroom)
                override fun onFailure(e: IOException, call: Call) = o.fail(e)
            })
        }
        val science = classroom(56).get()
        assertEquals("Science 7", science.title)
        assertEquals(listOf("2001", "2002"), science.students.map { it.customId })
        assertEquals(listOf(3003L), science.assessments.map { it.id })
        assertEquals(4, science.scaleLevels.size)
        assertEquals(2, classroom(55).get().getStudentWithId(901)!!.evidences.size)
        // The failure message for an unknown classroom names the id that was asked for.
        assertTrue(classroom(999).failure().message!!.contains("999"))
    }

    @Test
    fun saveAnswersGradesThemAndReloadsTheGradable() {
        signIn()
        val quiz = byTestId("MCQ7A1").get()
        val cara = quiz.getStudentWithID(903)!!
        val saved = Outcome<Gradable>().also { o ->
            APIClient.updateAnswers(quiz, cara, "[\"B\",\"A\",\"T\",\"CA\"]", object : AnswerEditCallback {
                override fun onSuccess(updatedGradable: Gradable) = o.ok(updatedGradable)
                override fun onFailure(e: IOException?, call: Call?) = o.fail(e)
            })
        }.get()
        assertEquals(3, saved.totalScoreForStudent(cara))
        assertEquals("M", saved.masteryStringForStudent(cara))
        assertEquals(listOf(1, 0, 1, 1), saved.assessments[0].assessmentItems.map { saved.getItemScore(cara, it)!!.points })
        // The reloaded gradable must keep the very same Classroom object, not a copy.
        assertTrue(saved.classroom === quiz.classroom)
    }

    @Test
    fun storeNewAndEditedEvidence() {
        val ava = signIn().getClassroomWithId("55")!!.getStudentWithId(901)!!
        // Quotes, a backslash and a newline check that the note survives escaping in both
        // directions.
        val note = "Said \"a\\b\"\ntwice"
        val new = saveEvidence(Evidence.newInstance(0, 3001, 902).apply { this.note = note })
        // A new evidence gets a fresh id above the existing 8001 and 8002.
        assertTrue(new.id > 8002)
        assertEquals(note, new.note)
        assertEquals(902L, new.studentId)

        // Saving an evidence that already has an id edits it in place.
        val edited = saveEvidence(ava.getEvidenceWithID(8001)!!.apply { this.note = "Edited" })
        assertEquals(8001L, edited.id)
        assertEquals("Edited", edited.note)
        val stored = TestServer.server.table("evidences").map { it.asJsonObject }
        // The server's table still holds three rows in insertion order, so the edit added no row.
        assertEquals(listOf(8001L, 8002L, new.id), stored.map { it["id"].asLong })
        assertEquals("Edited", stored[0]["note"].asString)
    }

    @Test
    fun rawScoreUpdatesAnExistingScoreOrCreatesOne() {
        signIn()
        val exit = byTestId("RAW7B2").get()
        // Student 901 already has score 7003, so saving updates it and the level becomes 4.
        // Student 902 has no score, so a new one is created, at level 2 for a value of 7.
        val updated = saveRaw(10, 901, exit)
        assertEquals(7003L, updated.id)
        assertEquals(10, updated.value)
        assertEquals(4L, updated.scaleLevelId)
        val created = saveRaw(7, 902, exit)
        assertNotEquals(7003L, created.id)
        assertEquals(2L, created.scaleLevelId)
    }

    @Test
    fun createAndUpdateARawScoreAssessment() {
        val math = signIn().getClassroomWithId("55")!!
        val made = Outcome<Assessment>().also {
            // Cut scores 12, 16 and 19 are given with a total of 20. Traced through levelForScore
            // below, 0 gives level 1, 12 gives 2, 16 gives 3 and 19 gives 4.
            APIClient.createRawScoreAssessment("Quiz \"B\"", 20, math, math.getObjectiveWithId(15)!!, arrayListOf(12, 16, 19), 15, created(it))
        }.get()
        assertEquals("Quiz \"B\"", made.title)
        assertEquals(listOf(1, 2, 3, 4), listOf(0, 12, 16, 19).map { made.levelForScore(it) })
        // The created assessment gets a six-character test id, and each of its three scores starts
        // at 15.
        assertEquals(6, made.testHash!!.testID.length)
        assertEquals(listOf(15, 15, 15), made.scores.map { it.value })

        val edited = Outcome<Assessment>().also {
            // The edit keeps only two cut scores, 10 and 14. Then 9 stays at level 1, 10 reaches
            // 2, and both 14 and 19 stop at 3, since no threshold for level 4 remains.
            APIClient.saveRawScoreAssessment(made.id, "Quiz C", listOf("10", "14"), null, 20, 55, 15, "Retake\nFriday", created(it))
        }.get()
        assertEquals(made.id, edited.id)
        assertEquals("Quiz C", edited.title)
        assertEquals("Retake\nFriday", edited.notes)
        assertEquals(listOf(1, 2, 3, 3), listOf(9, 10, 14, 19).map { edited.levelForScore(it) })
    }

    @Test
    fun resetPasswordAnswersKnownAndUnknownEmails() {
        fun reset(email: String) = Outcome<Int>().also { o ->
            APIClient.resetPassword(email, object : Callback {
                override fun onFailure(call: Call, e: IOException) = o.fail(e)
                // OkHttp reports a 404 through onResponse, not onFailure, so the status code is
                // what tells a known email from an unknown one.
                override fun onResponse(call: Call, response: Response) = o.ok(response.code())
            })
        }.get()
        assertEquals(200, reset("ann@example.org"))
        assertEquals(404, reset("nobody@example.org"))
    }

    @Test
    fun downtimeOnAndOff() {
        fun check() = Outcome<String>().also { o ->
            APIClient.checkForDowntime(object : DowntimeCallback {
                // Both downtime outcomes map to one string so a single Outcome serves: the
                // expected-uptime text when the server is down, "up" otherwise.
                override fun onDowntimeFound(expectedUptime: String) = o.ok(expectedUptime)
                override fun onDowntimeNotFound() = o.ok("up")
                override fun onFailure(e: IOException, call: Call) = o.fail(e)
            })
        }.get()
        // The finally block clears the downtime even if the assertion fails, so later tests do not
        // see the server down.
        try {
            TestServer.server.setDowntime("Back at 6 PM")
            assertEquals("Back at 6 PM", check())
        } finally {
            TestServer.server.setDowntime(null)
        }
        assertEquals("up", check())
    }

    @Test
    fun socrativeURLForAKnownTeacherOnly() {
        fun url(teacher: Teacher) = Outcome<String>().also { o ->
            APIClient.getSocrativeLoginURL(teacher, object : SocrativeCallback {
                override fun onSuccess(url: String) = o.ok(url)
                override fun onFailure(e: IOException?, call: Call?) = o.fail(e)
            })
        }
        // The launch URL carries the signed-in teacher's id, 17.
        assertEquals(TestServer.server.baseUrl() + "/socrative/launch?mc_id=17", url(signIn()).get())
        // A teacher the server does not know must fail; only the failure itself is checked, not
        // its message.
        url(Teacher().apply { email = "nobody@example.org" }).failure()
    }

    @Test
    fun evidenceCredentialsPointAtTheServersS3() {
        signIn()
        val creds = Outcome<EvidenceCredentials>().also { o ->
            EvidenceService.getAWSCredentials(object : EvidenceService.EvidenceCredentialsCompletion {
                override fun onCredentialsReceived(evidenceCredentials: EvidenceCredentials) = o.ok(evidenceCredentials)
                override fun onCredentialsFailed(exception: Exception) = o.fail(exception)
            })
        }.get()
        // The credentials must be valid and point at the stub server's own /s3 path on its local
        // port.
        assertTrue(creds.hasValidCredentials())
        assertEquals("evidence-uploads", creds.uploadBucket)
        assertEquals("http://127.0.0.1:${TestServer.server.port()}/s3", creds.endpoint)
    }
}
