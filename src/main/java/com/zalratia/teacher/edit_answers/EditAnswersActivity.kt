/*
 * Opens a full-screen editor for one student's answers on one gradable. The gradable is not
 * carried in the intent: onCreate looks it up in TeacherManager's cache by the hash extra, finds
 * the student by id and binds both fragments. Saving writes the gradable back into that cache and
 * returns only its hash together with the AnswerEdit, so the caller reads the gradable from the
 * same cache. Cancelling finishes without setting a result.
 */
package com.zalratia.teacher.edit_answers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.StudentInfoFragment
import com.zalratia.teacher.models.AnswerEdit
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.TeacherManager

class EditAnswersActivity : AppCompatActivity(),
        EditAnswersFragment.OnEditAnswerInteractionListener,
        StudentInfoFragment.OnFragmentInteractionListener {

    /**
     * The drawer button is hidden in onCreate, so this callback has nothing to do here.
     */
    override fun onStudentInfoDrawerPressed(button: ImageButton?) {}

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_answers)

        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val fragment = supportFragmentManager.findFragmentById(R.id.edit_answers_fragment) as EditAnswersFragment?

        val hash = intent.getStringExtra("gradable_access_hash")

        val gradable: Gradable? = TeacherManager.cachedGradables[hash]
        // A missing extra yields -1.
        val studentID = intent.getLongExtra("student_id", -1)

        if (fragment != null) {

            fragment.setOnEditAnswerInteractionListener(this)

        }

        val studentInfoFragment = supportFragmentManager.findFragmentById(R.id.student_info_fragment) as StudentInfoFragment?

        studentInfoFragment?.setDrawerButtonHidden(true)

        // If the hash is not cached or no student matches the id, neither fragment is bound.
        val student: Student? = gradable?.getStudentWithID(studentID)

        student?.let {
            // The non-null assertion holds because a non-null student can only come from a
            // non-null gradable.
            studentInfoFragment?.bindStudentInfo(student, gradable!!)

            fragment?.bindAnswersInfo(gradable!!, student)
        }


    }

    override fun onEditAnswerCancel() {

        finish()

    }

    override fun onEditAnswerSave(gradable: Gradable, answerEdit: AnswerEdit) {

        val intent = Intent()

        TeacherManager.cachedGradables.put(gradable.accessHash, gradable)
        intent.putExtra("gradable_access_hash", gradable.accessHash)
        intent.putExtra("answer_edit", answerEdit)

        setResult(Activity.RESULT_OK, intent)

        finish()

    }

    override fun onEditError() {

    }

}
