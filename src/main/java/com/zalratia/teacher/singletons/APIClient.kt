/*
 * Sends the teacher app's requests to the server and hands the results back through callbacks the
 * caller supplies. One shared OkHttpClient keeps its cookies in shared preferences, so the session
 * set by a password or Google sign-in is carried by every later query and mutation; those are
 * posted as plain-text bodies. Sign-in is a chain of calls: the session answer starts a
 * current-teacher lookup, that starts the teacher query, and that starts the classrooms query
 * before the caller hears of success. Every response except the password reset and the downtime
 * check goes through bodyCallback. OkHttp runs all callbacks on its background threads.
 */
package com.zalratia.teacher.singletons

import android.util.Log
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.GsonBuilder
import com.zalratia.teacher.App
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.CurrentTeacherResponse
import com.zalratia.teacher.models.Evidence
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.LoginResponse
import com.zalratia.teacher.models.Objective
import com.zalratia.teacher.models.Score
import com.zalratia.teacher.models.SocrativeResponse
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.models.TeacherResponse
import com.zalratia.teacher.utilities.LOG_TAG
import java.io.IOException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * As a Kotlin object it is built on first access, and building it runs the client initializer, so
 * App.applicationContext() must already be usable by then.
 */
object APIClient {

    /**
     * Returns the same client instance as client, not a new one, so anything made through it
     * shares the cookie jar and timeouts.
     */
    val apiClient: OkHttpClient
        get() = client

    /**
     * Built once. Every request method except checkForDowntime enqueues on this client, so they
     * all send and receive the same session cookies.
     */
    val client: OkHttpClient = run {
        // SetCookieCache holds the cookies in memory and SharedPrefsCookiePersistor writes them to
        // shared preferences, so a session survives an app restart until clearCookies runs.
        val cookieJar = PersistentCookieJar(
            SetCookieCache(),
            SharedPrefsCookiePersistor(App.applicationContext())
        )
        // Connect, read and write each time out after 20 seconds; a timeout reaches the caller as
        // an IOException through onFailure.
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The cast cannot fail because client is built with a PersistentCookieJar. After both clears,
     * the next request goes out without the earlier session cookies.
     */
    fun clearCookies() {
        // clear() empties both the in-memory cache and the stored preferences; clearSession() then
        // drops anything left in the cache, so neither store holds a cookie.
        with(client.cookieJar() as PersistentCookieJar) {
            clear()
            clearSession()
        }
    }

    fun login(username: String, password: String, teacherCallback: LoginCallback?) {

        // Both credentials travel in the form body, not the URL, so they stay out of server, proxy
        // and request logs. FormBody encodes them, so a password of a&b is not split into a second
        // parameter.
        val loginURL = APIManager.baseURL() + "/session.json"

        val requestBody = FormBody.Builder()
            .add("login", username)
            .add("password", password)
            .build()

        val request = Request.Builder()
            .url(loginURL)
            .post(requestBody)
            .build()

        // enqueue returns at once. A session answer with success true then runs getCurrentTeacher,
        // getTeacher and getClassroomsForTeacher in turn, so teacherCallback.onSuccess fires only
        // after three more requests.
        client.newCall(request).enqueue(loginCallback(teacherCallback))
    }

    /**
     * Completes a Google sign-in with an ID token as a GET request. The answer is read like a
     * password login: success true starts the same current-teacher, teacher and classrooms chain.
     */
    fun finishGoogleLogin(idToken: String, teacherCallback: LoginCallback?) {

        val loginURL = APIManager.baseURL() + "/auth/google_id_token_adr/callback?id_token=" + idToken
        // Made before the request so its message names the full callback URL. It is reported both
        // for a non-2xx answer and for a 2xx answer whose success flag is not true.
        val errorThrown = IOException("Received success = false response from " + loginURL)
        val request = Request.Builder()
            .url(loginURL)
            .build()

        client.newCall(request).enqueue(finishGoogleLoginCallback(teacherCallback, errorThrown))
    }

    /**
     * Relies only on the session cookie in the shared jar. Because the jar persists, this can
     * succeed without a login call in the same process while a stored session is still accepted.
     */
    fun getCurrentTeacher(teacherCallback: LoginCallback?) {
        val currentTeacherURL = APIManager.baseURL() + "/current_teacher.js"

        // Reported for a non-2xx answer and also when the body holds no teacher id.
        val errorThrown = IOException("Error getting current teacher")
        val request = Request.Builder()
            .url(currentTeacherURL)
            .build()

        client.newCall(request).enqueue(getCurrentTeacherCallback(teacherCallback, errorThrown))

    }

    /**
     * The callback is a raw OkHttp Callback and is passed through unwrapped, so a non-2xx answer
     * arrives in the caller's onResponse, not in onFailure.
     */
    fun resetPassword(email: String, callback: Callback) {

        val encodedEmail = URLEncoder.encode(email, "UTF-8")
        val resetPasswordURL =
            APIManager.baseURL() + "/api/v1/reset_password?email=" + encodedEmail

        val request = Request.Builder()
            .url(resetPasswordURL)
            .build()

        client.newCall(request).enqueue(resetPasswordCallback(callback))

    }

    /**
     * Asks only for the teacher's own fields and the headline fields of current classrooms.
     * Students, scores and other classroom detail come later from getClassroomsForTeacher. id is a
     * Long, so it is written into the query as a bare number.
     */
    fun getTeacher(id: Long, teacherCallback: LoginCallback?) {

        val query = "query Teacher { teacher(id: $id) { id first_name last_name title school_id email district_id classrooms(current: true) {id created_at title name grade_and_subject core folder_color priority archived objective_order team_id teacher_id total_objectives total_possible} } }"
        val teacherURL = APIManager.baseURL() + "/api/query_types/teachers/"

        // The query text is the whole body, with no JSON wrapper. Every /api/query_types/ request
        // in this object posts its query the same way.
        val body = RequestBody.create(
            MediaType.parse("text/plain; charset=utf-8"),
            query
        )

        val request = Request.Builder()
            .url(teacherURL)
            .post(body)
            .build()

        val errorThrown = IOException("There was an unexpected response from the server.")
        client.newCall(request).enqueue(getTeacherCallback(teacherCallback, errorThrown, teacherURL))

    }

    /**
     * Private: reached only through the two wrappers below, each of which passes exactly one key.
     * If both keys were given, the access hash would win.
     */
    private fun getAssessment(
        assessmentID: String?,
        assessmentHash: String?,
        testIDCallback: TestIDCallback?
    ) {

        // The same filter string goes into both assessments(...) and score_progress(...), so the
        // two lists describe the same test. Examples: hash abc123 gives access_hash: abc123, and
        // test id T-12 gives test_id: "T-12".
        val filter = if (assessmentHash != null) {
            "access_hash: " + queryArgument(assessmentHash)
        } else {
            "test_id: " + queryArgument(assessmentID)
        }
        val query =
            "query AssessmentDetail { assessments(" + filter + ") { id updated_at objective_id benchmark_id classroom_id title given_on default_access_hash total_score doc_url sequence notes cut_scores score_type parent_assessment_id doc { document_pdf_uri document_thumbnail } assessment_items { id updated_at points answer seq objective_id options item_type answer_changes_disabled item { question { obdera } }  } benchmark {id updated_at default_access_hash title parent_benchmark_id total_score  } material { id updated_at obdera distbenchmark available available_benchmark_schools total_score meta  } evidences { id updated_at archived evidence_type url thumbnail_url note size mime_type assessment_id student_id } scores(current: false, not_dist_benchmark: false, not_substandard: false) { id updated_at assessment_id updated_at value current student_id scale_level_id calculated_scale_level_id parent_score_id  score_notes { note } item_scores { id updated_at answer points score_id assessment_item_id  } } test_hash { id updated_at test_id expiration_date testable_type testable_id  } } score_progress(" + filter + ") { id updated_at student_id answers  } }"

        val getAssessmentURL = APIManager.baseURL() + "/api/query_types/score_progresses/"

        val body = RequestBody.create(
            MediaType.parse("text/plain; charset=utf-8"),
            query
        )

        val request = Request.Builder()
            .url(getAssessmentURL)
            .post(body)
            .build()
        // The test id is handed to the callback builder so that an empty answer can name it in the
        // error.
        client.newCall(request)
            .enqueue(getAssessmentCallback(testIDCallback, assessmentID, getAssessmentURL))
    }

    /**
     * Turns a value into a query argument. Null becomes the bare word null. Text made only of
     * ASCII letters, digits and underscores is written unquoted, so 42 stays a number literal. Any
     * other text is quoted with backslashes, quotes, newlines and carriage returns escaped: a"b
     * becomes "a\"b".
     */
    private fun queryArgument(value: String?): String {
        if (value == null) return "null"
        if (value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' }) return value
        val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")
        return "\"" + escaped + "\""
    }

    fun getAssessmentFromTestId(testId: String, testIDCallback: TestIDCallback?) {
        getAssessment(testId, null, testIDCallback)
    }

    fun getAssessmentFromAccessHash(accessHash: String, testIDCallback: TestIDCallback?) {
        getAssessment(null, accessHash, testIDCallback)
    }

    /**
     * Fetches one classroom with its students and their evidence, objectives, scale levels and
     * assessments. The embedded \n characters only separate parts of the query.
     */
    fun getClassroom(classroomId: Long, classroomCallback: ClassroomCallback?) {

        val query =
            "query Classroom { \nclassroom(id: $classroomId) {id created_at title name grade_and_subject core folder_color priority archived objective_order team_id teacher_id total_objectives total_possible \nstudents{id updated_at name lname archived custom_id evidences {id evidence_type assessment_id benchmarks_id student_id url thumbnail_url friendly_url note size mime_type created_at updated_at archived}} \nobjectives{id name}\nscale_levels{id long_name scale_id abbr_name short_name order cutoff export_value color{id name hex}}\nassessments{id created_at updated_at objective_id classroom_id title given_on default_access_hash total_score doc_url sequence notes cut_scores score_type parent_assessment_id doc{document_thumbnail} material { id updated_at obdera distbenchmark available available_benchmark_schools total_score meta} }\n}\n}"

        val getClassroomURL = APIManager.baseURL() + "/api/query_types/classrooms/"

        val body = RequestBody.create(
            MediaType.parse("text/plain; charset=utf-8"),
            query
        )

        val request = Request.Builder()
            .url(getClassroomURL)
            .post(body)
            .build()

        val errorThrown =
            IOException("Error getting classroom with id: $classroomId from $getClassroomURL")
        client.newCall(request).enqueue(getClassroomCallback(classroomCallback, errorThrown))
    }

    /**
     * Posts the answer set of one student to the save_answers endpoint for the gradable's access
     * hash. On a 2xx answer the gradable is fetched again, and that fresh copy is what the caller
     * receives.
     */
    fun updateAnswers(
        gradable: Gradable,
        student: Student,
        answers: String,
        answerEditCallback: AnswerEditCallback?
    ) {

        // answers is inserted as raw JSON, so it must already be a JSON value. Example: hash abc,
        // customId S1 and answers ["A","C"] give {"access_hash":"abc", "student_id":"S1",
        // "answers":["A","C"], "overwrite":"true"}.
        val bodyJson =
            "{\"access_hash\":\"" + gradable.accessHash + "\", \"student_id\":\"" + student.customId + "\", \"answers\":" + answers + ", \"overwrite\":\"true\"}"
        val saveAnswersURL =
            APIManager.baseURL() + "/assessments/" + gradable.accessHash + "/save_answers?v=4"

        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            bodyJson
        )

        val request = Request.Builder()
            .url(saveAnswersURL)
            .post(body)
            .build()
        // The message names the student by displayName(), so the caller can show which student's
        // save failed.
        val errorThrown = IOException("Error saving answers for student: " + student.displayName())

        client.newCall(request)
            .enqueue(updateAnswersCallback(gradable, answerEditCallback, errorThrown))

    }

    fun saveEvidence(evidence: Evidence, evidenceCallback: EvidenceCallback?) {

        // An evidence id of -1 marks evidence that has not been saved yet. In that case id is left
        // out, so the mutation stores a new record. Only note has its backslashes, quotes and line
        // breaks escaped; the URL and MIME type fields are inserted between quotes as given.
        val query = StringBuilder("mutation Evidence { store_evidence( data: { ")
            .append(if (evidence.id != -1L) "id: " + evidence.id + " " else "")
            .append(if (evidence.studentId != null) "student_id: " + evidence.studentId + " " else "")
            .append(if (evidence.assessmentId != null) "assessment_id: " + evidence.assessmentId + " " else "")
            .append(if (evidence.mimeType != null) "mime_type: \"" + evidence.mimeType + "\" " else "")
            .append(if (evidence.url != null) "url: \"" + evidence.url + "\" " else "")
            .append(if (evidence.thumbnailUrl != null) "thumbnail_url: \"" + evidence.thumbnailUrl + "\" " else "")
            .append(if (evidence.friendlyUrl != null) "friendly_url: \"" + evidence.friendlyUrl + "\" " else "")
            .append("evidence_type: " + evidence.evidenceType + " ")
            .append("archived: " + evidence.archived + " ")
            .append(if (evidence.note != null) "note: \"" + evidence.note.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\" " else "")
            .append("} ) { id student_id assessment_id benchmarks_id mime_type url thumbnail_url friendly_url evidence_type archived note updated_at size } }")
            .toString()

        val saveEvidenceURL = APIManager.baseURL() + "/api/query_types/evidences/"
        val body = RequestBody.create(
            MediaType.parse("text/plain; charset=utf-8"),
            query
        )

        val request = Request.Builder()
            .url(saveEvidenceURL)
            .post(body)
            .build()

        val errorThrown = IOException("Error saving evidence")
        client.newCall(request).enqueue(saveEvidenceCallback(evidenceCallback, errorThrown))

    }

    /**
     * gradable must have at least one assessment: first() throws NoSuchElementException before any
     * request is built.
     */
    fun saveRawScore(
        newScore: Int,
        student: Student,
        gradable: Gradable,
        rawScoreCallback: RawScoreCallback?
    ) {

        // When a score already exists for this student, its id is sent and the mutation changes
        // that score. With no score the id is left out and a new one is stored.
        val score = gradable.getScoreForStudentForAssessment(student, gradable.assessments.first())
        // Example: existing score 9, student 5, assessment 3 and newScore 7 give data: { id: 9
        // student_id: 5 assessment_id: 3 score: 7 }.
        val query = StringBuilder("mutation RawScore { score_raw_score( data: { ")
            .append(if (score == null) "" else "id: " + score.id + " ")
            .append("student_id: ")
            .append(student.id)
            .append(" assessment_id: ")
            .append(gradable.assessments.firstOrNull()?.id)
            .append(" score: ")
            .append(newScore)
            .append(" } ) { id value current student_id scale_level_id calculated_scale_level_id parent_score_id assessment_id} }")
            .toString()

        val saveRawScoreURL = APIManager.baseURL() + "/api/query_types/scores"
        val body = RequestBody.create(
            MediaType.parse("text/plain; charset=utf-8"),
            query
        )

        val request = Request.Builder()
            .url(saveRawScoreURL)
            .post(body)
            .build()

        val errorThrown = IOException("Error saving raw score")
        client.newCall(request).enqueue(saveRawScoreCallback(rawScoreCallback, errorThrown))

    }

    /**
     * cutscores must hold at least two entries, or the cutscores[1] lookup throws. Index 0 is the
     * near-mastery score, index 1 the mastery score, and the last entry becomes exceeds-mastery
     * only when there are more than two.
     */
    fun createRawScoreAssessment(
        title: String,
        totalScore: Int,
        classroom: Classroom,
        objective: Objective,
        cutscores: ArrayList<Int>,
        scoreAllScore: Int?,
        createRawScoreCallback: CreateRawScoreCallback?
    ) {

        // Example: [6, 8, 10] gives near_mastery_score: 6, mastery_score: 8 and
        // exceeds_mastery_score: 10; [6, 8] sends no exceeds value. The title has its backslashes
        // and quotes escaped before it goes between quotes.
        val query = StringBuilder("mutation RawScore { create_raw_score_assessment( data: { ")
            .append(if (cutscores.size > 2) "exceeds_mastery_score: " + cutscores.last() else "")
            .append(" ")
            .append(if (scoreAllScore != null) "default_score: $scoreAllScore" else "")
            .append(" title: \"")
            .append(title.replace("\\", "\\\\").replace("\"", "\\\""))
            .append("\" total_score: ")
            .append(totalScore)
            .append(" mastery_score: ")
            .append(cutscores[1])
            .append(" near_mastery_score: ")
            .append(cutscores[0])
            .append(" classroom_id: ")
            .append(classroom.id)
            .append(" objective_id: ")
            .append(objective.id)
            .append(" } ) { id updated_at objective_id benchmark_id classroom_id title given_on default_access_hash total_score doc_url sequence notes cut_scores score_type parent_assessment_id doc {document_thumbnail } assessment_items { id updated_at points answer seq objective_id options item_type answer_changes_disabled item { question { obdera } }  } benchmark { id updated_at default_access_hash title parent_benchmark_id total_score  } material { id updated_at obdera distbenchmark available available_benchmark_schools total_score meta  } scores(current: false, not_dist_benchmark: false, not_substandard: false) { id updated_at assessment_id updated_at value current student_id scale_level_id calculated_scale_level_id parent_score_id  item_scores { id updated_at answer points score_id assessment_item_id  } score_notes { note } } test_hash {id updated_at test_id expiration_date testable_type testable_id  }} }")
            .toString()

        val rawScoreAssessmentURL = APIManager.baseURL() + "/api/query_types/assessments"
        val body = RequestBody.create(
            MediaType.parse("text/plain; charset=utf-8"),
            query
        )

        val request = Request.Builder()
            .url(rawScoreAssessmentURL)
            .post(body)
            .build()

        val errorThrown = IOException("Error creating raw score")
        // A 2xx answer hands the raw body to the caller without parsing it.
        client.newCall(request)
            .enqueue(createRawScoreAssessmentCallback(createRawScoreCallback, errorThrown))

    }

    /**
     * Edits an existing assessment by sending its id to the same create_raw_score_assessment
     * mutation. cutScores are strings written unquoted, so each must be numeric text; the same
     * index rules as createRawScoreAssessment apply.
     */
    fun saveRawScoreAssessment(
        assessmentID: Long, title: String, cutScores: List<String>,
        scoreAllScore: Int?, totalScore: Int, classroomID: Long, objectiveID: Long, notes: String?,
        createRawScoreCallback: CreateRawScoreCallback?
    ) {
        val query = "mutation RawScore { create_raw_score_assessment( data: { " +
                "id: " + assessmentID + " " +
                (if (cutScores.size > 2) "exceeds_mastery_score: " + cutScores.last() else "") + " " +
                (if (notes != null && !notes.isEmpty()) {
                    val escapedNotes = notes.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                    "notes: \"$escapedNotes\""
                } else "") + " " +
                (if (scoreAllScore != null) "default_score: $scoreAllScore" else "") +
                " title: \"" + title.replace("\\", "\\\\").replace("\"", "\\\"") + "\" total_score: " + totalScore +
                " mastery_score: " + cutScores[1] + " near_mastery_score: " + cutScores[0] +
                " classroom_id: " + classroomID + " objective_id: " + objectiveID +
                " } ) { id updated_at objective_id benchmark_id classroom_id title given_on default_access_hash total_score doc_url sequence notes cut_scores score_type parent_assessment_id doc {document_thumbnail } assessment_items { id updated_at points answer seq objective_id options item_type answer_changes_disabled item { question { obdera } }  } benchmark { id updated_at default_access_hash title parent_benchmark_id total_score  } material { id updated_at obdera distbenchmark available available_benchmark_schools total_score meta  } scores(current: false, not_dist_benchmark: false, not_substandard: false) { id updated_at assessment_id updated_at value current student_id scale_level_id calculated_scale_level_id parent_score_id  item_scores { id updated_at answer points score_id assessment_item_id  } score_notes { note } } test_hash {id updated_at test_id expiration_date testable_type testable_id  }} }"

        val rawScoreAssessmentURL = APIManager.baseURL() + "/api/query_types/assessments"
        val body = RequestBody.create(
            MediaType.parse("text/plain; charset=utf-8"),
            query
        )

        val request = Request.Builder()
            .url(rawScoreAssessmentURL)
            .post(body)
            .build()

        val errorThrown = IOException("Error creating raw score")
        client.newCall(request)
            .enqueue(saveRawScoreAssessmentCallback(createRawScoreCallback, errorThrown))
    }

    /**
     * Loads the teacher's current, non-archived classrooms in full: students, objectives, scale
     * levels, assessments with their scores, and benchmarks. The answer is stored on
     * teacher.classrooms before the callback runs.
     */
    fun getClassroomsForTeacher(teacher: Teacher, classroomCallback: TeacherClassroomsCallback?) {

        // all_classrooms is the alias under which the list comes back, and the classroom parser
        // reads that answer. teacher.id is interpolated directly.
        val query =
            "{all_classrooms: teacher_classrooms (teacher_id: ${teacher.id}, include_archived:false current_classroom:true) {id created_at title name grade_and_subject core folder_color priority archived objective_order team_id teacher_id total_objectives total_possible \nstudents{id updated_at name lname archived custom_id} \nobjectives{id subject_id state_id name short_description description objective_group_id abid teacher_id objective_id school_id district_id suggested_sub_standard sub_objectives }\nscale_levels{id long_name scale_id abbr_name short_name order cutoff export_value color{id name hex}}\nassessments{id updated_at objective_id classroom_id benchmark_id title given_on default_access_hash total_score doc_url sequence notes cut_scores score_type parent_assessment_id doc{document_thumbnail} scores(current: false, not_dist_benchmark: false, not_substandard: false){id value current student_id scale_level_id calculated_scale_level_id} material { id updated_at obdera distbenchmark available available_benchmark_schools total_score meta} }\nbenchmarks{id updated_at default_access_hash title parent_benchmark_id total_score}}\n}"
        val getClassroomsURL = APIManager.baseURL() + "/api/query_types/diffs/"

        val body = RequestBody.create(
            MediaType.parse("text/plain; charset=utf-8"),
            query
        )

        val request = Request.Builder()
            .url(getClassroomsURL)
            .post(body)
            .build()

        client.newCall(request).enqueue(getClassroomsForTeacherCallback(classroomCallback, teacher))

    }

    /**
     * Builds its own client on each call, with 2-second connect and read timeouts and none of the
     * shared cookies, and sends a plain GET to the base URL. Success is not judged here; the
     * status code is read in checkForDowntimeCallback.
     */
    fun checkForDowntime(callback: DowntimeCallback) {

        val shortOkHTTPClient = OkHttpClient().newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url(APIManager.baseURL())
            .build()

        shortOkHTTPClient.newCall(request)
            .enqueue(checkForDowntimeCallback(callback))
    }

    /**
     * Posts the teacher's email and id, with the key from APIManager, as JSON to the Socrative
     * address. A non-empty url in the answer goes to onSuccess.
     */
    fun getSocrativeLoginURL(teacher: Teacher, socrativeCallback: SocrativeCallback) {

        val socrativeURL = APIManager.socrativeURL()
        // All three values are written as JSON strings, so the numeric teacher id is sent quoted,
        // for example "mc_id":"12".
        val requestJson =
            "{\"email\":\"" + teacher.email + "\",\"mc_id\":\"" + teacher.id + "\",\"api_key\":\"" + APIManager.socrativeAPIKey() + "\"}"


        val requestBody = RequestBody.create(
            MediaType.parse("application/json; charset=UTF-8"), requestJson
        )

        val request = Request.Builder()
            .url(socrativeURL)
            .post(requestBody)
            .build()
        val errorThrown =
            IOException("There was an unexpected response from the server while trying to sign in to Socrative")

        client.newCall(request).enqueue(getSocrativeLoginURLCallback(socrativeCallback, errorThrown))
    }

    // ---------------------------------------------------------------------------------------
    // Response handling. OkHttp calls these on its background thread; callers hop to the UI
    // thread themselves. A failed request, a non-2xx answer or a body that cannot be read or
    // parsed goes to the caller's onFailure.
    // ---------------------------------------------------------------------------------------

    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").create()

    /**
     * Hands a 2xx body to onBody; anything else to onFailure, with error for a non-2xx answer.
     */
    private fun bodyCallback(
        error: IOException,
        onFailure: (IOException, Call) -> Unit,
        onBody: (body: String, response: Response, call: Call) -> Unit
    ): Callback = object : Callback {
        // Transport errors such as a timeout or a refused connection arrive here and are passed on
        // with their own exception, not with error.
        override fun onFailure(call: Call, e: IOException) {
            onFailure(e, call)
        }

        override fun onResponse(call: Call, response: Response) {
            // string() reads the whole body into memory and closes it. An IOException while
            // reading goes to onFailure with that exception, and the status check below is
            // skipped.
            val body = try {
                response.body()?.string()
            } catch (e: IOException) {
                onFailure(e, call)
                return
            }
            // The body is read before this check, so it is consumed even for a non-2xx answer. A
            // 2xx answer with no body is reported with error, just like a 4xx or 5xx answer.
            if (!response.isSuccessful || body == null) {
                onFailure(error, call)
            } else {
                onBody(body, response, call)
            }
        }
    }

    /**
     * Any exception from Gson, such as malformed JSON or a field of the wrong type, becomes null,
     * so each caller treats an unparseable body like a missing value. reified lets T::class.java
     * name the target class.
     */
    private inline fun <reified T> parse(body: String): T? =
        try { gson.fromJson(body, T::class.java) } catch (e: Exception) { null }

    /**
     * A signed-in session is followed by the current teacher, then the teacher with classrooms.
     */
    private fun loginCallback(teacherCallback: LoginCallback?): Callback {
        // One error instance per login call. It is reported both for a non-2xx answer and for a
        // 2xx answer whose success flag is false or missing.
        val error = IOException("Sign in was refused by the server")
        return bodyCallback(error, { e, call -> teacherCallback?.onFailure(e, call) }) { body, _, call ->
            if (parse<LoginResponse>(body)?.success == true) {
                getCurrentTeacher(teacherCallback)
            } else {
                teacherCallback?.onFailure(error, call)
            }
        }
    }

    /**
     * Same flow as loginCallback, but the error passed in names the Google callback URL.
     */
    private fun finishGoogleLoginCallback(teacherCallback: LoginCallback?, errorThrown: IOException): Callback =
        bodyCallback(errorThrown, { e, call -> teacherCallback?.onFailure(e, call) }) { body, _, call ->
            if (parse<LoginResponse>(body)?.success == true) {
                getCurrentTeacher(teacherCallback)
            } else {
                teacherCallback?.onFailure(errorThrown, call)
            }
        }

    /**
     * Without a session the server answers with no teacher id, which is reported as a failure.
     */
    private fun getCurrentTeacherCallback(teacherCallback: LoginCallback?, errorThrown: IOException): Callback =
        bodyCallback(errorThrown, { e, call -> teacherCallback?.onFailure(e, call) }) { body, _, call ->
            val id = parse<CurrentTeacherResponse>(body)?.id
            // Also null when the body cannot be parsed, so an unexpected page in place of JSON is
            // reported with errorThrown.
            if (id == null) {
                teacherCallback?.onFailure(errorThrown, call)
            } else {
                // The same teacherCallback travels down the chain, so the caller's one callback
                // receives the final result or the first failure.
                getTeacher(id, teacherCallback)
            }
        }

    /**
     * Returns the caller's callback unchanged: no bodyCallback wrapping and no status check.
     */
    private fun resetPasswordCallback(callback: Callback): Callback = callback

    /**
     * The teacher query only names the classrooms, so the full classrooms (students, objectives,
     * scale levels, assessments with scores, benchmarks) are fetched before reporting success.
     */
    private fun getTeacherCallback(teacherCallback: LoginCallback?, errorThrown: IOException, teacherURL: String): Callback =
        bodyCallback(errorThrown, { e, call -> teacherCallback?.onFailure(e, call) }) { body, response, teacherCall ->
            val teacher = parse<TeacherResponse>(body)?.data?.teacher
            // A 2xx answer without data.teacher, for example a query error, is logged with the URL
            // and reported as a failure.
            if (teacher == null) {
                Log.d(LOG_TAG, "No teacher in the answer from $teacherURL")
                teacherCallback?.onFailure(errorThrown, teacherCall)
                return@bodyCallback
            }
            // The nested callback closes over teacher. getClassroomsForTeacherCallback assigns
            // teacher.classrooms before calling onSuccess, so the teacher passed on below already
            // holds its full classrooms.
            getClassroomsForTeacher(teacher, object : TeacherClassroomsCallback {
                override fun onSuccess(classrooms: ArrayList<Classroom>, jsonString: String, call: Call) {
                    // Passes response from the teacher query together with call from the
                    // classrooms request; the classrooms list itself is reached through teacher.
                    teacherCallback?.onSuccess(teacher, response, call)
                }

                override fun onFailure(e: IOException, call: Call) {
                    teacherCallback?.onFailure(e, call)
                }
            })
        }

    /**
     * An unknown test id or hash gives no assessments, which is reported as a failure naming the
     * test id. The gradable gets its classroom from the signed-in teacher, and the assessment's
     * evidence is put on the classroom's students.
     */
    private fun getAssessmentCallback(testIDCallback: TestIDCallback?, assessmentID: String?, url: String): Callback {
        // A test-id lookup names the id in its error; an access-hash lookup names the query URL.
        val error = if (assessmentID != null) {
            IOException("The test id $assessmentID could not be found")
        } else {
            IOException("The assessment could not be found at $url")
        }
        return bodyCallback(error, { e, call -> testIDCallback?.onFailure(e, call) }) { body, _, call ->
            val gradable = Gradable.getGradableFromJson(body)
            // A parse that yields no gradable and a gradable with zero assessments are both
            // treated as "not found".
            if (gradable == null || gradable.assessments.isEmpty()) {
                testIDCallback?.onFailure(error, call)
                return@bodyCallback
            }
            val classroomId = gradable.classroomId.toString()
            // Looks for the classroom among the signed-in teacher's classrooms first, then in
            // cachedClassrooms, which is keyed by the id as a string. If neither has it, the
            // gradable is still returned, but its classroom is not set and no evidence is merged.
            val classroom = TeacherManager.loggedInTeacher?.getClassroomWithId(classroomId)
                ?: TeacherManager.cachedClassrooms[classroomId]
            if (classroom != null) {
                // Evidence for a student missing from the classroom is skipped.
                for (evidence in gradable.assessments.flatMap { it.evidences }) {
                    val student = classroom.students.firstOrNull { it.id == evidence.studentId } ?: continue
                    // Removing by id before adding means a repeated load replaces evidence instead
                    // of duplicating it. A student holding evidence 4 and 7, whose answer brings
                    // 7, ends with 4 and the fresh 7.
                    student.evidences.removeAll { it.id == evidence.id }
                    student.evidences.add(evidence)
                }
                gradable.classroom = classroom
            }
            testIDCallback?.onSuccess(gradable, body, call)
        }
    }

    private fun getClassroomCallback(classroomCallback: ClassroomCallback?, errorThrown: IOException): Callback =
        bodyCallback(errorThrown, { e, call -> classroomCallback?.onFailure(e, call) }) { body, _, call ->
            val classroom = Classroom.getClassroomFromJSON(body)
            if (classroom == null) {
                classroomCallback?.onFailure(errorThrown, call)
            } else {
                classroomCallback?.onSuccess(classroom, body, call)
            }
        }

    /**
     * Once saved, the gradable is loaded again so the new scores show; it keeps the classroom of
     * the gradable that was saved.
     */
    private fun updateAnswersCallback(gradable: Gradable, answerEditCallback: AnswerEditCallback?, errorThrown: IOException): Callback =
        bodyCallback(errorThrown, { e, call -> answerEditCallback?.onFailure(e, call) }) { _, _, _ ->
            getAssessmentFromAccessHash(gradable.accessHash, object : TestIDCallback {
                override fun onSuccess(testIDGradable: Gradable, jsonString: String, call: Call) {
                    // Overrides whatever classroom the reload found, so the caller keeps the same
                    // classroom object it saved from.
                    testIDGradable.classroom = gradable.classroom
                    answerEditCallback?.onSuccess(testIDGradable)
                }

                override fun onFailure(e: IOException, call: Call) {
                    answerEditCallback?.onFailure(e, call)
                }
            })
        }

    private fun saveEvidenceCallback(evidenceCallback: EvidenceCallback?, errorThrown: IOException): Callback =
        bodyCallback(errorThrown, { e, call -> evidenceCallback?.onFailure(e, call) }) { body, _, call ->
            val evidence = Evidence.getEvidenceFromJSON(body)
            // A 2xx answer that Evidence cannot parse is reported with errorThrown.
            if (evidence == null) {
                evidenceCallback?.onFailure(errorThrown, call)
            } else {
                evidenceCallback?.onSuccess(evidence)
            }
        }

    private fun saveRawScoreCallback(rawScoreCallback: RawScoreCallback?, errorThrown: IOException): Callback =
        bodyCallback(errorThrown, { e, call -> rawScoreCallback?.onFailure(e, call) }) { body, _, call ->
            val score = Score.getRawScoreFromJSON(body)
            // A 2xx answer that Score cannot parse is reported with errorThrown.
            if (score == null) {
                rawScoreCallback?.onFailure(errorThrown, call)
            } else {
                rawScoreCallback?.onSuccess(score)
            }
        }

    /**
     * Passes the raw body through without checking its content, so any 2xx answer counts as
     * success.
     */
    private fun createRawScoreAssessmentCallback(createRawScoreCallback: CreateRawScoreCallback?, errorThrown: IOException): Callback =
        bodyCallback(errorThrown, { e, call -> createRawScoreCallback?.onFailure(e, call) }) { body, _, _ ->
            createRawScoreCallback?.onSuccess(body)
        }

    /**
     * Editing an assessment is handled exactly like creating one.
     */
    private fun saveRawScoreAssessmentCallback(createRawScoreCallback: CreateRawScoreCallback?, errorThrown: IOException): Callback =
        createRawScoreAssessmentCallback(createRawScoreCallback, errorThrown)

    /**
     * Puts the full classrooms on the teacher before reporting them.
     */
    private fun getClassroomsForTeacherCallback(classroomCallback: TeacherClassroomsCallback?, teacher: Teacher): Callback {
        val error = IOException("Error getting classrooms for teacher ${teacher.id}")
        return bodyCallback(error, { e, call -> classroomCallback?.onFailure(e, call) }) { body, _, call ->
            val classrooms = try {
                // Parse errors from getClassroomsListFromJSON are caught here and reported with
                // error, and teacher.classrooms is left unchanged.
                Classroom.getClassroomsListFromJSON(body)
            } catch (e: Exception) {
                classroomCallback?.onFailure(error, call)
                return@bodyCallback
            }
            // Assigned before onSuccess, so code that reads teacher.classrooms in the callback
            // sees the new list.
            teacher.classrooms = classrooms
            classroomCallback?.onSuccess(classrooms, body, call)
        }
    }

    /**
     * The server answers 503 while it is down, with the expected uptime as the body text; any
     * other answer means it is up.
     */
    private fun checkForDowntimeCallback(callback: DowntimeCallback): Callback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            callback.onFailure(e, call)
        }

        override fun onResponse(call: Call, response: Response) {
            // A body that cannot be read becomes null, which gives an empty uptime text below
            // instead of a failure.
            val body = try { response.body()?.string() } catch (e: IOException) { null }
            // Only 503 counts as downtime. Every other status, including 404 or 500, reports that
            // the server is up; onFailure is reached only by transport errors such as the 2-second
            // timeout.
            if (response.code() == 503) {
                callback.onDowntimeFound(body?.trim() ?: "")
            } else {
                callback.onDowntimeNotFound()
            }
        }
    }

    private fun getSocrativeLoginURLCallback(socrativeCallback: SocrativeCallback, errorThrown: IOException): Callback =
        bodyCallback(errorThrown, { e, call -> socrativeCallback.onFailure(e, call) }) { body, _, call ->
            val url: String? = parse<SocrativeResponse>(body)?.url
            // A missing or empty url, including one lost to a failed parse, is reported with
            // errorThrown.
            if (url.isNullOrEmpty()) {
                socrativeCallback.onFailure(errorThrown, call)
            } else {
                socrativeCallback.onSuccess(url)
            }
        }
}
