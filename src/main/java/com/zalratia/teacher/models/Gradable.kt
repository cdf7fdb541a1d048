/*
 * Groups one or more assessments of a classroom into a single unit and derives from them totals,
 * per-student scores, mastery labels and colors, and grading states. Assessments and score
 * progresses come from the JSON factory or from newInstance, and the classroom supplies students,
 * objectives and scale levels. Setting the classroom re-sorts sortedStudents by name. Many lookups
 * read only the first assessment, while totals add up across all of them. More than one assessment
 * makes the unit a benchmark, which turns mastery strings into percentages. Item grading state
 * combines item scores with score-progress answers matched by position in sequence order.
 */
package com.zalratia.teacher.models

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.gson.GsonBuilder
import com.zalratia.teacher.App
import com.zalratia.teacher.R
import com.zalratia.teacher.singletons.AssessmentItemsSortState
import com.zalratia.teacher.utilities.LOG_TAG
import java.util.Locale

class Gradable() : Parcelable {
    /**
     * The setter replaces sortedStudents with a name-sorted copy of the classroom's students. A
     * null classroom leaves sortedStudents as an empty list.
     */
    var classroom: Classroom? = null
        set(value) {
            field = value
            this.sortStudentsBy(MenuSortOption.StudentName)
        }
    var sortedStudents = ArrayList<Student>()

    var assessments = ArrayList<Assessment>()
    var scoreProgresses = ArrayList<StudentProgress>()

    /**
     * Reads index 0 directly, so it requires at least one assessment.
     */
    val title: String
        get() = assessments[0].title ?: ""

    val classroomId: Long
        get() = assessments.firstOrNull()?.classroomId ?: -1

    /**
     * Each read builds a new list in assessment-then-item order. It also sets every item's
     * assessment back-reference, so code that relies on item.assessment should get its items
     * through this property.
     */
    val allAssessmentItems:ArrayList<AssessmentItem>
        get() {
            val assessmentItems = ArrayList<AssessmentItem>()
            for (assessment in assessments) {
                assessment.assessmentItems.forEach { it.assessment = assessment }
                assessmentItems.addAll(assessment.assessmentItems)
            }
            return assessmentItems
        }

    val numberOfQuestions:Int
        get() {
            var num = 0
            for (a in assessments) {
                num += a.assessmentItems.size
            }
            return num
        }

    /**
     * A raw-score unit takes the first assessment's totalScore. Otherwise item points are summed
     * over every assessment; for example, items worth 2 and 3 in one assessment and 5 in another
     * give 10.
     */
    val totalPossiblePoints: Int
        get() = if (this.isRawScoreAssessment()) {
            assessments.firstOrNull()?.totalScore ?: 0
        } else {
            var points = 0
            for (assessment in assessments) {
                points += this.totalPossibleScoreForAssessment(assessment)
            }
            points
        }

    /**
     * The benchmark's default hash takes priority over the assessment's own, and the result is
     * empty when neither exists.
     */
    val accessHash:String
        get() = (this.assessments.firstOrNull()?.benchmark?.defaultAccessHash)
                ?: this.assessments.firstOrNull()?.defaultAccessHash ?: ""

    /**
     * Objectives the classroom cannot resolve are skipped, so the list can be shorter than
     * assessments.
     */
    val allObjectives:ArrayList<Objective>
        get() {
            val objectives = ArrayList<Objective>()
            for (a in this.assessments) {
                val objective = this.classroom?.getObjectiveWithId(a.objectiveId)
                if (objective != null) {
                    objectives.add(objective)
                }
            }
            return objectives
        }

    val testID: String get(){
        return assessments.firstOrNull()?.testHash?.testID ?: "------"
    }

    val isTEI: Boolean get() = assessments.firstOrNull()?.getAssessmentType()?.contains(
        AssessmentType.TEIQTI) ?: false || assessments.firstOrNull()?.getAssessmentType()?.contains(
        AssessmentType.TEILearnosity) ?: false

    val documentURL: String? get() = assessments.firstOrNull()?.docURL

    /**
     * Reads in the same order writeToParcel writes. Assigning classroom last runs its setter,
     * which overwrites the sortedStudents just read with a name-sorted copy.
     */
    constructor(parcel: Parcel) : this() {
        this.sortedStudents = parcel.readArrayList(Student::class.java.classLoader) as ArrayList<Student>
        this.assessments = parcel.readArrayList(Assessment::class.java.classLoader) as ArrayList<Assessment>
        this.scoreProgresses = parcel.readArrayList(ScoreProgress::class.java.classLoader) as ArrayList<StudentProgress>
        this.classroom = parcel.readParcelable(Classroom::class.java.classLoader)
    }

    @Suppress("UsePropertyAccessSyntax")
    @SuppressLint("ParcelClassLoader")
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeList(this.sortedStudents)
        dest?.writeList(this.assessments)
        dest?.writeList(this.scoreProgresses)
        dest?.writeParcelable(this.classroom, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
    }

    override fun describeContents(): Int = 0

    fun isBenchmark(): Boolean {
        return this.assessments.size > 1
    }

    /**
     * True only when every assessment is scannable; an empty assessment list yields true.
     */
    fun isObderaScanable(): Boolean {
        var isGradecamable = true
        for (assessment in this.assessments) {
            isGradecamable = isGradecamable && assessment.isObderaScanable()
        }
        return isGradecamable
    }

    /**
     * Keeps only unarchived evidence tied to the first assessment, ordered by evidenceType
     * descending (ascending sort, then reverse). A non-null student with no assessments makes
     * first() throw.
     */
    fun getEvidenceForStudent(student: Student?): ArrayList<Evidence> {
        if (student != null) {
            val assessment = assessments.first()
            val evidences = ArrayList<Evidence>()
            for (evidence in student.evidences) {
                if (evidence.assessmentId?.equals(assessment.id) == true && !evidence.archived) {
                    evidences.add(evidence)
                }
            }
            evidences.sortBy { it.evidenceType }
            evidences.reverse()
            return evidences
        }
        return ArrayList()
    }

    /**
     * Sorts a copy so the classroom's own list keeps its order, and stores the result in
     * sortedStudents. Sort options other than the three handled here keep the classroom order.
     */
    fun sortStudentsBy(sortType: MenuSortOption): ArrayList<Student> {
        val classroom = this.classroom ?: return ArrayList()
        val students = ArrayList(classroom.students)
        when (sortType) {
            MenuSortOption.StudentName -> students.sortBy { it.displayName() }
            MenuSortOption.MasteryToRemediation -> {
                // The comparator orders lowest score first, so reversing it puts the highest
                // scores first.
                students.sortWith(Comparator { student1, student2 -> compareStudentsByScore(student1, student2) })
                students.reverse()
            }
            MenuSortOption.RemediationToMastery -> students.sortWith(Comparator { student1, student2 -> compareStudentsByScore(student1, student2) })
            else -> { }
        }
        this.sortedStudents = students
        return students
    }

    /**
     * A missing total counts as 0, so unscored students sort with zero scorers. Ties compare names
     * in reverse: Ana and Ben, both at 5, sort Ben before Ana; after the reverse for
     * MasteryToRemediation, Ana comes first.
     */
    private fun compareStudentsByScore(student1: Student, student2: Student): Int {
        val student1Score: Int = this.totalScoreForStudent(student1) ?: 0
        val student2Score: Int = this.totalScoreForStudent(student2) ?: 0
        val comparison = student1Score.compareTo(student2Score)
        return if (comparison == 0) {
            return student2.displayName().compareTo(student1.displayName())
        } else comparison
    }

    /**
     * Only NumericOrder sorts by sequence; every other state keeps assessment-then-item order.
     */
    fun getAllAssessmentItems(sortedBy: AssessmentItemsSortState): List<AssessmentItem> {
        val items = this.allAssessmentItems

        return when (sortedBy){
            AssessmentItemsSortState.NumericOrder -> items.sortedBy { it.sequence }
            else -> items
        }
    }

    fun getAssessmentFor(assessmentItem: AssessmentItem): Assessment? {
        for (assessment in this.assessments) {
            if (assessment.assessmentItems.contains(assessmentItem)) {
                return assessment
            }
        }
        return null
    }

    fun getScoreForStudentForAssessment(student: Student?, assessment: Assessment?): Score? = assessment?.getScoreForStudent(student)

    fun updateScoreForStudentForAssessment(score: Score?, student: Student?, assessment: Assessment?) {
        // The last score belonging to the same student is the one replaced
        var oldScore: Score? = null
        // Both the incoming score and each stored score need a studentId, since the !! operators
        // throw otherwise. The ids are compared as Int values.
        for (existing in assessment?.scores ?: ArrayList()) {
            if (existing.studentId!!.toInt() == score?.studentId!!.toInt()) {
                oldScore = existing
            }
        }
        if (oldScore != null) {
            assessment?.scores?.remove(oldScore)
        }
        // With no earlier score for the student this only appends, and a null assessment makes the
        // whole method do nothing.
        if (score != null) {
            assessment?.scores?.add(score)
        }
    }

    fun totalPossibleScoreForAssessment(assessment: Assessment?): Int {
        var totalPossiblePoints = 0
        val items = assessment?.assessmentItems ?: ArrayList()
        for (item in items) {
            totalPossiblePoints += item.points
        }
        return totalPossiblePoints
    }

    fun masteryColorForStudent(student: Student?): Int {
        var color = App.instance!!.applicationContext.resources.getColor(R.color.noMastery)
            // Only a single assessment is shown with the color of its scale level
            if (assessments.size != 1) {
                return color
            }
            // The single assessment's scale-level color is used.
            return this.masteryColorForStudentFromAssessment(student, assessments.first())

    }

    /**
     * Goes from score to level in the assessment, then to the classroom scale level, then to its
     * hex color; if any step is missing, the noMastery color is returned.
     */
    fun masteryColorForStudentFromAssessment(student: Student?, assessment: Assessment?): Int {
        var color = App.instance!!.applicationContext.resources.getColor(R.color.noMastery)
        val scoreForStudent: Score = this.getScoreForStudentForAssessment(student, assessment) ?: return color
        val level = assessment?.levelForScore(scoreForStudent.value) ?: return color
        val scaleLevel = this.classroom?.getScaleLevelForId(level.toLong()) ?: return color
        // A scale level without a hex value falls back to a fixed hex; a value that cannot be
        // parsed is logged and the noMastery color is kept.
        val hexString = "#" + (scaleLevel.color?.hex ?: "dddddd")
        try {
            color = Color.parseColor(hexString)
        } catch (e: Exception) {
            Log.d(LOG_TAG, "Error parsing color from scale level")
        }
        return color
    }

    /**
     * Counts scores of the single assessment whose level resolves to the same scale-level id as
     * the argument. A score without a level looks up id -1, and a null argument counts the scores
     * whose level has no scale level in the classroom. It needs at least one assessment.
     */
    fun numberOfStudentsInScaleLevel(scaleLevel: ScaleLevel?): Int {
        if (this.isBenchmark()) {
            return 0
        }
        var number = 0
        val assessment = this.assessments.first()
        for (score in assessment.scores) {
            val level = assessment.levelForScore(score.value) ?: -1
            val scaleLevelForScore = this.classroom?.getScaleLevelForId(level.toLong())
            if (scaleLevel?.id == scaleLevelForScore?.id) {
                number++
            }
        }
        return number
    }

    fun masteryStringForStudent(student: Student?): String {
        val score = this.totalScoreForStudent(student) ?: return "NS"
        if (this.isBenchmark()) {
            // The result is an integer percentage that truncates, for example 7 * 100 / 9 = 77%.
            // Items without points give a total of 0, which is divided as 1.
            return (score * 100 / this.totalPossiblePoints.coerceAtLeast(1)).toString() + "%"
        } else if (this.assessments.size > 0) {
            // Maps the total to a level of the first assessment; level!! requires levelForScore to
            // return a level for that total.
            val assessment = this.assessments[0]
            val level = assessment.levelForScore(score)
            val scaleLevel = this.classroom?.getScaleLevelForId(level!!.toLong())
            if (scaleLevel != null) {
                return scaleLevel.abbreviatedName.uppercase(Locale.ROOT)
            }
        }

        return "NS"
    }

    /**
     * All or nothing: if any assessment lacks a score for the student the result is null, so a
     * partial total is never returned. No assessments gives 0.
     */
    fun totalScoreForStudent(student: Student?): Int? {
        if (student == null) {
            return null
        }

        var totalScore = 0
        for (assessment in this.assessments) {
            val score = this.getScoreForStudentForAssessment(student, assessment)
                    ?: return null
            totalScore += score.value
        }
        return totalScore
    }

    /**
     * Collects the item scores of every score with a matching studentId across all assessments, in
     * assessment order.
     */
    fun getItemScoresForStudent(student: Student?): ArrayList<ItemScore> {
        val itemScores = arrayListOf<ItemScore>()
        if (student == null) {
            return itemScores
        }

        for (a in assessments){
            a.scores.forEach {
                if (it.studentId == student.id) {
                    itemScores.addAll(it.itemScores)
                }
            }
        }
        return itemScores
    }

    /**
     * The first item score matching the item's id wins; the id is converted with toLong, so it
     * must be numeric.
     */
    fun getItemScore(student: Student, assessmentItem: AssessmentItem): ItemScore? {
        val itemScores = this.getItemScoresForStudent(student)
        for (itemScore in itemScores) {
            if (itemScore.assessmentItemId == assessmentItem.id.toLong()) {
                return itemScore
            }
        }
        return null
    }

    /**
     * The first progress with a matching studentId wins, and it gets a back-reference to this unit
     * before it is returned.
     */
    fun getStudentProgress(student: Student): StudentProgress? {
        for (studentProgress in scoreProgresses) {
            if (studentProgress.studentId == student.id) {
                studentProgress.gradable = this
                return studentProgress
            }
        }
        return null
    }

    /**
     * Answers are matched by position in sequence order; for example, with items at sequence 1, 2
     * and 3 and three answers, the item at sequence 2 gets answers[1].
     */
    fun getStudentProgressAnswer(student: Student, assessmentItem: AssessmentItem): StudentProgressAnswer? {
        val items = getAllAssessmentItems(AssessmentItemsSortState.NumericOrder)
        val studentProgress = this.getStudentProgress(student)

        // Answers only line up with the items when there is one answer per item
        val validStudentProgress: Boolean = (items.size == studentProgress?.answers?.count())

        if(!validStudentProgress){return null}

        val itemIndex = items.indexOf(assessmentItem)
        val studentProgressAnswers = studentProgress.answers
        return if(itemIndex >= 0 && itemIndex < studentProgressAnswers!!.count()) {
                    studentProgressAnswers[itemIndex]
                }else{
                    null
                }
    }

    fun getAssessmentItemWithID(id: String): AssessmentItem? {
        for (item in allAssessmentItems) {
            if (item.id == id) {
                return item
            }
        }
        return null
    }

    fun getStudentWithID(id: Long?): Student? {
        if (id == null) {
            return null
        }
        val classroom = this.classroom ?: return null
        for (student in classroom.students) {
            if (student.id == id) {
                return student
            }
        }
        return null
    }

    fun getStudentWithCustomID(id: Long?): Student? {
        if (id == null) {
            return null
        }
        val classroom = this.classroom ?: return null
        for (student in classroom.students) {
            if (student.customId.toLongOrNull() == id) {
                return student
            }
        }
        return null
    }

    /**
     * Also true when there are no assessments.
     */
    fun isRawScoreAssessment(): Boolean {
        return this.assessments.firstOrNull()?.material == null
    }

    /**
     * Any item that needs grading decides the result at once; otherwise the result is Scored if
     * any item is scored, and NotScored if none is. With no items, the whole-unit total decides.
     */
    fun getGradingState(student: Student): GradingState{
        val items = allAssessmentItems

        if(items.isEmpty()) {
            if (totalScoreForStudent(student) == null)
                return GradingState.NotScored
            else
                return GradingState.Scored
        }

        var studentState: GradingState = GradingState.NotScored
        for (item in items) {
            val itemState = getItemGradingState(student, item)
            when (itemState) {
                GradingState.NeedsGrading -> return itemState
                GradingState.Scored -> studentState = itemState
                GradingState.NotScored -> { }
            }
        }
        return studentState
    }

    fun getItemGradingState(student: Student, assessmentItem: AssessmentItem): GradingState {
        val itemScore = getItemScore(student, assessmentItem)

        // Only an item score with points marks the item Scored; one without points still needs grading.
        if (itemScore?.points != null)
            return GradingState.Scored

        // Without a matching answer, an item score without points still needs grading, and no item
        // score at all means NotScored.
        val studentProgressAnswer = getStudentProgressAnswer(student, assessmentItem) ?: return if (itemScore != null) GradingState.NeedsGrading else GradingState.NotScored

        if (studentProgressAnswer.score != null)
            return GradingState.Scored

        return GradingState.NeedsGrading
    }

    /**
     * True only when no assessment has any of the listed types; an empty assessment list gives
     * true.
     */
    fun shouldHideObderaView() = assessments.all { !(it.getAssessmentType().contains(AssessmentType.DocumentBubbleSheet)
                                                            || it.getAssessmentType().contains(AssessmentType.RawScore)
                                                            || it.getAssessmentType().contains(AssessmentType.DocumentBubbleSheet))}


    companion object CREATOR : Parcelable.Creator<Gradable> {
        override fun createFromParcel(parcel: Parcel): Gradable {
            return Gradable(parcel)
        }

        override fun newArray(size: Int): Array<Gradable?> {
            return arrayOfNulls(size)
        }

        /**
         * Any parse failure returns null. So does null or empty input, where Gson yields no object
         * and reading its wrapper throws into the catch. The classroom is not set here, so
         * sortedStudents stays empty until the caller assigns one.
         */
        fun getGradableFromJson(jsonString: String?): Gradable? {
            try {
                val gson = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss zzz")
                        .create()
                val gradable = Gradable()
                val response = gson.fromJson(jsonString, ScoreProgressesWrapper::class.java)
                gradable.assessments = response.assessmentsWrapper?.assessments ?: ArrayList()
                gradable.scoreProgresses = response.assessmentsWrapper?.scoreProgresses ?: ArrayList()
                return gradable
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Assigning the classroom fills sortedStudents by name. The assessment is added afterwards
         * and does not change that order.
         */
        fun newInstance(classroom: Classroom, assessment: Assessment): Gradable {
            val gradable = Gradable()
            gradable.classroom = classroom
            val assessments = ArrayList<Assessment>()
            assessments.add(assessment)
            gradable.assessments = assessments
            return gradable
        }
    }
}
