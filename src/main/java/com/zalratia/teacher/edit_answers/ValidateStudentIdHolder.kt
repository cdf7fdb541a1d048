/*
 * Holds one list row's view and looks up its student-ID edit text once, when the holder is built.
 */
package com.zalratia.teacher.edit_answers

import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R

class ValidateStudentIdHolder(v: View):RecyclerView.ViewHolder(v){

    var studentIDEditText: EditText = v.findViewById(R.id.validate_gc_student_id_edit_text)

}
