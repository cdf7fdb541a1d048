/*
 * Binds one student's row in a grading list: the constructor caches the row's child views and
 * makes the holder the row's click listener. bindStudent stores the student and gradable, fills
 * the name and id, and picks one of three update methods from the gradable's grading state. It
 * then shows or hides the evidence icon and stores the listener. Because rows are recycled, each
 * update method sets every visibility, colour and stroke it uses, so no previous bind leaks
 * through. The update methods read gradable, so they only work after bindStudent has set it.
 */
package com.zalratia.teacher.grader

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.App
import com.zalratia.teacher.CircleView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.GradingState
import com.zalratia.teacher.models.Student

import java.util.Locale

class StudentRowHolder(private var view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val nameTextView: TextView
    private val idTextView: TextView
    private val scoreTextView: TextView
    private val masteryCircleView: CircleView
    private val masteryTextView: TextView
    private val evidenceImageView: ImageView
    private val benchmarkTextView: TextView
    /**
     * Stays null until the first bind, so an early click has no student to report.
     */
    private var student: Student? = null
    /**
     * Set by bindStudent before any update method runs; calling an update method on a never-bound
     * holder throws UninitializedPropertyAccessException.
     */
    private lateinit var gradable: Gradable

    private var rowListener : OnRowClickInteraction? = null

    init {

        nameTextView = view.findViewById(R.id.student_row_name_text_view)
        idTextView = view.findViewById(R.id.student_row_id_text_view)
        scoreTextView = view.findViewById(R.id.student_row_score_text_view)
        masteryCircleView = view.findViewById(R.id.student_row_mastery_view)
        masteryTextView = view.findViewById(R.id.student_row_mastery_text_view)
        evidenceImageView = view.findViewById(R.id.evidence_image_view)
        benchmarkTextView = view.findViewById(R.id.student_row_benchmark_text_view)

        // One listener covers the whole row; onClick looks up the student bound at click time, not
        // at creation.
        view.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Does nothing unless both a student and a listener have been bound.
        student?.let { rowListener?.onRowClicked(it) }
    }

    fun bindStudent(student: Student, listener: OnRowClickInteraction, gradable: Gradable) {
        this.student = student
        // Has to be stored before the when below, because all three update methods read it.
        this.gradable = gradable

        nameTextView.text = student.displayName()
        idTextView.text = student.customId

        val score = gradable.totalScoreForStudent(student)

        when (gradable.getGradingState(student)) {
            // The Scored branch relies on the total score being non-null; a null score here throws
            // NullPointerException.
            GradingState.Scored -> updateUIForScoredStudent(score!!)
            GradingState.NotScored -> updateUIForNotScoredStudent()
            GradingState.NeedsGrading -> updateUIForNeedsGradingStudent()
        }

        // The icon shows only when the student has at least one evidence item; GONE also frees its
        // layout space.
        evidenceImageView.visibility = if (gradable.getEvidenceForStudent(student).count() > 0) View.VISIBLE else View.GONE

        rowListener = listener
    }

    /**
     * Updates the view if a student's grade exists
     */
    fun updateUIForScoredStudent(score : Int){
        val totalPoints = gradable.totalPossiblePoints
        // For example, a score of 7 out of 10 passes 7 and 10 as the two format arguments of the
        // string resource.
        scoreTextView.text = App.applicationContext().resources.getString(R.string.tei_navigation_score_string,
        score, totalPoints)

        scoreTextView.visibility = View.VISIBLE

        masteryCircleView.setCircleColor(gradable.masteryColorForStudent(student))
        masteryTextView.text = gradable.masteryStringForStudent(student)
        // Clears the stroke and colour a needs-grading bind may have left on this recycled row.
        masteryTextView.setTextColor(Color.WHITE)
        masteryCircleView.setStrokeColor(Color.TRANSPARENT)
        masteryCircleView.setStrokeWidth(0.0f)

        // Benchmark rows hide the circle with INVISIBLE, which keeps its space, and show the same
        // mastery string in benchmarkTextView instead.
        masteryCircleView.visibility = if (gradable.isBenchmark()) View.INVISIBLE else View.VISIBLE
        masteryTextView.visibility = if (gradable.isBenchmark()) View.INVISIBLE else View.VISIBLE

        benchmarkTextView.visibility = if (gradable.isBenchmark()) View.VISIBLE else View.GONE
        benchmarkTextView.text = gradable.masteryStringForStudent(student)


    }

    /**
     * The student was not scored
     */
    fun updateUIForNotScoredStudent(){
        // Not-scored rows hide the score and show a filled circle in the no-mastery colour with
        // white text.
        scoreTextView.visibility = View.GONE
        masteryCircleView.visibility = View.VISIBLE
        masteryTextView.visibility = View.VISIBLE

        // Locale.ROOT keeps the uppercase result the same whatever the device language.
        masteryTextView.text = App.applicationContext().resources.getString(R.string.ns).uppercase(Locale.ROOT)
        masteryTextView.setTextColor(Color.WHITE)

        val color = App.applicationContext().resources.getColor(R.color.noMastery, App.applicationContext().theme)

        masteryCircleView.setStrokeColor(Color.TRANSPARENT)
        masteryCircleView.setStrokeWidth(0.0f)
        masteryCircleView.setCircleColor(color)

        benchmarkTextView.visibility = View.GONE

    }

    /**
     * This student has no grade and needs grading
     */
    fun updateUIForNeedsGradingStudent(){

        // Needs-grading rows hide the score and show a hollow ring.
        scoreTextView.visibility = View.GONE
        masteryCircleView.visibility = View.VISIBLE
        masteryTextView.visibility = View.VISIBLE

        masteryTextView.text = App.applicationContext().getString(R.string.ng).uppercase(Locale.ROOT)

        val color = App.applicationContext().resources.getColor(R.color.electric, App.applicationContext().theme)
        masteryTextView.setTextColor(color)

        masteryCircleView.setStrokeColor(color)
        masteryCircleView.setStrokeWidth(5.0f)
        // A transparent fill leaves only the 5.0f-wide ring; the other two update methods set the
        // width back to zero.
        masteryCircleView.setCircleColor(Color.TRANSPARENT)

        benchmarkTextView.visibility = View.GONE

    }
}
