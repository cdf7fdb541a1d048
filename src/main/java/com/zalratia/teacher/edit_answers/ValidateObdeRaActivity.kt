package com.zalratia.teacher.edit_answers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.StudentInfoFragment
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.ObdeRaResult

class ValidateObdeRaActivity : AppCompatActivity(),
    ValidateObdeRaFragment.OnValidateFragmentListener,
    StudentInfoFragment.OnFragmentInteractionListener {

    private var studentInfoFragment : StudentInfoFragment? = null

    override fun onStudentInfoDrawerPressed(button: ImageButton?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_grade_cam)
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The "!!" on these three extras means launching without "gradable", "result" or
        // "items_to_validate" crashes here rather than showing an empty screen.
        val gradable = intent.getParcelableExtra<Gradable>("gradable")!!
        val result = intent.getParcelableExtra<ObdeRaResult>("result")!!
        val itemsToValidate = intent.getIntegerArrayListExtra("items_to_validate")!!
        // If no student has this custom id, including when result.id is null, the fragment is bound
        // without a student.
        val student = gradable.getStudentWithCustomID(result.id)


        // The fragment is declared in the layout, so it exists after setContentView; the cast is
        // nullable in case the layout omits it.
        val validateObdeRaFragment = supportFragmentManager.findFragmentById(R.id.validate_grade_cam_fragment) as ValidateObdeRaFragment?


        validateObdeRaFragment?.setOnValidateFragmentListener(this)
        // A missing or unknown id means the student id still has to be entered
        if (validateObdeRaFragment != null) {
            // The last argument is true when no student has the scanned id, including when the scan
            // carried none, which switches the fragment into student-id entry mode.
            validateObdeRaFragment.bindObdeRaInfo(gradable, student, result, itemsToValidate, student == null)
        }


    }

    /**
     * Returns the result and gradable as "updated_gradable"; itemsToValidate is not passed back to
     * the caller.
     */
    override fun onValidateSaveTapped(
        gradable: Gradable,
        itemsToValidate: ArrayList<Int>,
        result: ObdeRaResult
    ) {
        val intent = Intent()
        intent.putExtra("result", result)
        intent.putExtra("updated_gradable", gradable)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onValidateCancelTapped() {
        val intent = Intent()
        // An empty Intent is still set so the caller receives RESULT_CANCELED with non-null data.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onValidateError() {
        // No result is set here, so the caller sees the default RESULT_CANCELED with no data.
        finish()
    }

    override fun onValidationSaved(result: ObdeRaResult, updatedGradable: Gradable) {
        val intent = Intent()
        intent.putExtra("result", result)
        intent.putExtra("updated_gradable",updatedGradable)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
