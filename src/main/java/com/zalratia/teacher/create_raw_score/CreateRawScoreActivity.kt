/*
 * Builds a raw-score assessment for one objective of a cached classroom and sends it through
 * APIClient.createRawScoreAssessment. onCreate resolves the classroom and objective from intent
 * extras before setupFields runs, because setupFields reads the classroom's scale levels.
 * saveTapped shows a busy view and reads the form into a title, a total, an ordered list of level
 * cutoffs and an optional score-all value. On success the parsed Assessment is returned to the
 * caller as a RESULT_OK extra and the activity finishes. Otherwise a Snackbar is shown, and in
 * both cases the busy view is hidden.
 */
package com.zalratia.teacher.create_raw_score

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Objective
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.CreateRawScoreCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.LOG_TAG
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.rootView
import com.zalratia.teacher.utilities.showBusyView
import java.io.IOException
import okhttp3.Call

class CreateRawScoreActivity : AppCompatActivity() {

    /**
     * Both are assigned once in onCreate from TeacherManager's cache, and every later method
     * relies on them.
     */
    private lateinit var classroom: Classroom
    private lateinit var objective: Objective
    private lateinit var masteryScoreEditText: EditText
    private lateinit var nearMasteryScoreEditText: EditText
    private lateinit var exceedsMasteryTextInputLayout: TextInputLayout
    private lateinit var notesEditText: EditText
    private lateinit var scoreAllEditText: EditText
    private lateinit var totalScoreEditText: EditText
    private lateinit var titleEditText: EditText
    private lateinit var saveButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_raw_score)

        val classroomID = intent.getStringExtra("classroom_id")
        // A missing objective extra falls back to -1 and is passed on to getObjectiveWithID.
        val objectiveID = intent.getLongExtra("objective_id", -1)

        // If the cache has no entry for the id, or the objective lookup returns null, the !!
        // throws a NullPointerException and the activity crashes during onCreate.
        classroom = TeacherManager.cachedClassrooms[classroomID]!!
        objective = classroom.getObjectiveWithID(objectiveID)!!
        // setupFields must come after classroom is assigned, since it reads classroom.scaleLevels.
        setupFields()

        val closeImageView = findViewById<ImageView>(R.id.create_raw_score_close_image_view)
        closeImageView.setOnClickListener {
            finish()
        }

        saveButton = findViewById(R.id.create_raw_score_save_button)
        saveButton.setOnClickListener {
            saveTapped()
        }
    }

    fun setupFields() {
        titleEditText = findViewById(R.id.title_edit_text)

        totalScoreEditText = findViewById(R.id.total_score_edit_text)

        exceedsMasteryTextInputLayout = findViewById(R.id.exceeds_mastery_layout)

        masteryScoreEditText = findViewById(R.id.mastery_score_edit_text)

        nearMasteryScoreEditText = findViewById(R.id.near_mastery_score_edit_text)

        scoreAllEditText = findViewById(R.id.score_all_edit_text)

        notesEditText = findViewById(R.id.notes_edit_text)

        // The exceeds-mastery field appears only when the classroom has more than three scale
        // levels. For example, four levels show it and three levels hide it.
        exceedsMasteryTextInputLayout.visibility = if (classroom.scaleLevels.size > 3) View.VISIBLE else View.GONE
    }

    private fun saveTapped() {
        showBusyView()

        val title = titleEditText.text.toString()
        // A blank or non-numeric total is sent as 0 rather than stopping the save.
        val total = totalScoreEditText.text.toString().toIntOrNull() ?: 0
        // Cutoffs are added in rising level order: near-mastery, mastery, then exceeds mastery if
        // present. For example, inputs 6, 8 and 10 give [6, 8, 10].
        val scoreLevels: ArrayList<Int> = arrayListOf()
        // A missing near-mastery or mastery value stops the save; showError hides the busy view
        // shown above, so the form can be corrected.
        scoreLevels.add( nearMasteryScoreEditText.text.toString().toIntOrNull() ?: run {
            showError()
            return
        })
        scoreLevels.add( masteryScoreEditText.text.toString().toIntOrNull() ?: run {
            showError()
            return
        })
        if (exceedsMasteryTextInputLayout.visibility == View.VISIBLE) {
            // An empty or non-numeric exceeds-mastery value is skipped without an error, leaving a
            // two-element list.
            exceedsMasteryTextInputLayout.editText?.text?.toString()?.toIntOrNull()?.let { scoreLevels.add(it)}
        }
        // A blank score-all field is passed as null.
        val scoreAllKeepAssessed = scoreAllEditText.text.toString().toIntOrNull()

        APIClient.createRawScoreAssessment(
                title,
                total,
                classroom,
                objective,
                scoreLevels,
                scoreAllKeepAssessed,
                object : CreateRawScoreCallback {
                    // If the response parses to an Assessment, it is returned to the caller; a
                    // null parse keeps the form open so the user can retry.
                    override fun onSuccess(jsonString: String)  {
                        val assessment = Assessment.getRawAssessmentFromJSON(jsonString)
                        val result = Intent()
                        if (assessment != null) {
                            result.putExtra("assessment", assessment)
                            setResult(Activity.RESULT_OK, result)
                            finish()
                        } else {
                            Log.d(LOG_TAG, "Error creating raw score")
                            Snackbar.make(rootView, "There was an problem creating the raw score assessment. Please try again.", Snackbar.LENGTH_LONG).show()
                        }
                        // hideBusyView runs after either branch, so the busy view is cleared
                        // whether the parse worked or not.
                        hideBusyView()
                    }

                    // A transport failure gives the same message as a failed parse, and the form
                    // stays editable.
                    override fun onFailure(e: IOException, call: Call) {
                        Log.d(LOG_TAG, "Error creating raw score")
                        Snackbar.make(rootView, "There was an problem creating the raw score assessment. Please try again.", Snackbar.LENGTH_LONG).show()
                        hideBusyView()
                    }
                })
    }

    /**
     * Besides hiding the busy view, this displays no message, so the user gets no explanation of
     * which field was missing.
     */
    fun showError() {
        hideBusyView()
    }

}
