package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.zalratia.teacher.utilities.LOG_TAG
import java.util.Date

class Assessment : Parcelable {

    lateinit var classroom: Classroom

    @SerializedName("id") @JvmField var id: Long = -1
    @SerializedName("objective_id") @JvmField var objectiveId: Long = -1
    @SerializedName("classroom_id") @JvmField var classroomId: Long = -1
    @SerializedName("title") @JvmField var title: String = ""
    @SerializedName("default_access_hash") @JvmField var defaultAccessHash: String = ""
    @SerializedName("doc_url") var docURL: String = ""
    @SerializedName("sequence") var sequence: Int = -1
    @SerializedName("notes") var notes: String = ""
    @SerializedName("cut_scores") var cutScoresRaw: String = ""
    @SerializedName("score_type") var scoreType: Int = -1
    @SerializedName("assessment_items") @JvmField var assessmentItems: ArrayList<AssessmentItem> = ArrayList()
    @SerializedName("scores") @JvmField var scores: ArrayList<Score> = ArrayList()

    @SerializedName("updated_at") var updatedAt: Date? = null
    @SerializedName("benchmark_id") @JvmField var benchmarkId: Long? = null
    @SerializedName("given_on") var givenOn: Date? = null
    @SerializedName("total_score") @JvmField var totalScore: Int = 0
    @SerializedName("parent_assessment_id") @JvmField var parentAssessmentId: Long? = null

    @SerializedName("doc") var doc: Doc? = null
    @SerializedName("test_hash") @JvmField var testHash: TestHash? = null
    @SerializedName("benchmark") @JvmField var benchmark: Benchmark? = null
    @SerializedName("material") var material: Material? = null
    // The assessment's evidence, copied onto the students when the assessment is loaded; not parcelled
    @SerializedName("evidences") var evidences: ArrayList<Evidence> = ArrayList()

    constructor()

    /**
     * Field order here must match writeToParcel exactly, because a Parcel is read back
     * positionally. Nullable Long and Date values travel as strings, so an empty string becomes
     * null through toLongOrNull.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        updatedAt = parcel.readString()?.toLongOrNull()?.let { Date(it)}
        objectiveId = parcel.readLong()
        benchmarkId = parcel.readString()?.toLongOrNull()
        classroomId = parcel.readLong()
        title = parcel.readString() ?: ""
        givenOn = parcel.readString()?.toLongOrNull()?.let { Date(it) }
        defaultAccessHash = parcel.readString() ?: ""
        totalScore = parcel.readInt()
        docURL = parcel.readString() ?: ""
        sequence = parcel.readInt()
        notes = parcel.readString() ?: ""
        cutScoresRaw = parcel.readString() ?: ""
        scoreType = parcel.readInt()
        parentAssessmentId = parcel.readString()?.toLongOrNull()

        doc = parcel.readParcelable(Doc::class.java.classLoader)
        assessmentItems = parcel.readArrayList(AssessmentItem::class.java.classLoader) as ArrayList<AssessmentItem>
        scores = parcel.readArrayList(Score::class.java.classLoader) as ArrayList<Score>
        testHash = parcel.readParcelable(TestHash::class.java.classLoader)
        benchmark = parcel.readParcelable(Benchmark::class.java.classLoader)
        material = parcel.readParcelable(Material::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        // A null Date is written as an empty string, and a present one as its epoch millis in
        // text, so the reader can tell the two apart with toLongOrNull.
        dest?.writeString(when(updatedAt){
            null -> ""
            else -> updatedAt?.let { it.time.toString()}
        })
        dest?.writeLong(objectiveId)
        dest?.writeString(
            when(benchmarkId){
                null -> ""
                else -> benchmarkId?.toString()
            }
        )
        dest?.writeLong(classroomId)
        dest?.writeString(title)
        dest?.writeString(when(givenOn){
            null -> ""
            else -> givenOn?.let { it.time.toString()}
        })
        dest?.writeString(defaultAccessHash)
        dest?.writeInt(totalScore)
        dest?.writeString(docURL)
        dest?.writeInt(sequence)
        dest?.writeString(notes)
        dest?.writeString(cutScoresRaw)
        dest?.writeInt(scoreType)
        dest?.writeString(
            when(parentAssessmentId){
                null -> ""
                else -> parentAssessmentId?.toString()
            }
        )
        // The nested objects and lists come after all primitives, in the same order the parcel
        // constructor reads them.
        dest?.writeParcelable(doc, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        dest?.writeList(assessmentItems)
        dest?.writeList(scores)
        dest?.writeParcelable(testHash, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        dest?.writeParcelable(benchmark, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        dest?.writeParcelable(material, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
    }

    companion object CREATOR : Parcelable.Creator<Assessment> {

        override fun createFromParcel(parcel: Parcel): Assessment = Assessment(parcel)

        override fun newArray(size: Int): Array<Assessment?> = arrayOfNulls(size)

        /**
         * Takes a JSON string response from the API and returns
         * an array of assessment objects
         */
        fun getAssessmentsListFromJSON(jsonString : String?): ArrayList<Assessment> {
            val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss zzz")
                    .create()

            // A null or empty response parses to null, which gives the empty list.
            val assessmentResponse = gson.fromJson(jsonString, AssessmentResponse::class.java)
            return assessmentResponse?.wrapper?.allAssessments ?: ArrayList()
        }

        /**
         * Takes a JSON string response from the API for a created raw score assessment
         * and returns an Assessment object
         */
        fun getRawAssessmentFromJSON(jsonString : String?): Assessment?{
            val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss zzz")
                    .create()

            val assessmentResponse = gson.fromJson(jsonString, CreateRawScoreAssessmentWrapper::class.java)
            return assessmentResponse?.wrapper?.assessment
        }
    }

    override fun describeContents() = 0

    fun setCutScores(cutScores: ArrayList<CutScore>) {
        this.cutScores = cutScores
    }

    /**
     * Parses the raw cut scores (entries of the form "level"=>"score" between enclosing braces)
     * once and caches the result.
     */
    fun getCutScores(): ArrayList<CutScore>{
        // Parsing runs only while the cache is empty, so a raw value with no valid pairs is parsed
        // again on every call. Fewer than two characters cannot hold the enclosing braces and
        // yields an empty list.
        if (cutScores.isEmpty() && cutScoresRaw.length >= 2) {
            // The first and last characters are stripped as braces. For example,
            // {"1"=>"0","2"=>"70"} gives the entries "1"=>"0" and "2"=>"70".
            for (scoreStr in cutScoresRaw.substring(1, cutScoresRaw.length - 1).split(",".toRegex()).dropLastWhile { it.isEmpty() }){
                val cutScoreSplit = scoreStr.split("=>".toRegex()).dropLastWhile { it.isEmpty() }

                // Entries without exactly one "=>" separator are skipped silently.
                if (cutScoreSplit.size == 2){
                    val pair = CutScore()
                    // All whitespace and quotes are removed from the level, but only quotes from
                    // the score. A score with surrounding spaces therefore fails toInt and the
                    // entry is dropped.
                    val levelString = cutScoreSplit[0].replace("\\s".toRegex(), "").replace("\"".toRegex(), "")
                    val scoreString = cutScoreSplit[1].replace("\"".toRegex(), "")
                    try {
                        pair.level = levelString.toInt()
                        pair.score = scoreString.toInt()
                        cutScores.add(pair)
                    } catch (e: Exception){ Log.d(LOG_TAG, "Error parsing number for cut scores") }

                }
            }
        }
        return cutScores
    }

    /**
     * Returns the highest level whose threshold the score reaches, in whatever order the entries
     * are listed. It falls back to 1 when none match or the list is empty.
     */
    fun levelForScore(score: Int) : Int?{
        val cutScoresRef = getCutScores()

        var reached: CutScore? = null
        for (cutScore in cutScoresRef) {
            if (score >= cutScore.score && (reached == null || cutScore.level > reached.level)) {
                reached = cutScore
            }
        }
        return reached?.level ?: 1
    }

    fun isObderaScanable() : Boolean{

        val assessmentTypes = getAssessmentType()

        // Raw score assessments are never scanable. Because getAssessmentType always adds
        // DocumentNone, the empty check cannot trigger on its result.
        if (assessmentTypes.contains(AssessmentType.RawScore) || assessmentTypes.isEmpty()){
            return false
        }

        // For technology-enhanced items, only items that carry a question are checked. Any such
        // question that is not ObdeRa-compatible blocks scanning.
        if (assessmentTypes.contains(AssessmentType.TEIQTI) || assessmentTypes.contains(AssessmentType.TEILearnosity)){
            for (item in assessmentItems){
                val question = item.item?.question
                val questionObdeRaCompatible = item.item?.question?.isObderaCompatible ?: false
                if (question != null && !questionObdeRaCompatible){
                    return false
                }
            }
            return true
        }

        return true
    }

    fun  hasStartedAssessing() : Boolean{
        return (givenOn != null)
    }

    /**
     * Find the score for a given student by looking at the score objects to see if the
     * student has a score for the given assessment.
     *
     * @param student Student object to get the score for
     *
     * @return a Score object for the given student, if exists. Null otherwise.
     */
    fun getScoreForStudent(student: Student?) : Score? {
        for (score in scores){
            // If student is null, this matches scores whose studentId equals null.
            if (score.studentId == student?.id){
                return score
            }
        }

        return null
    }

    /**
     *
     * This method fetches all scores for the given student. This works the same as getScoreForStudent, except
     * it will include all scores for students for this related assessment (example: 10 objectives
     * with a pre and post score per objective = 20 assessments, this method returns the appropriate
     * score object for each of these assessments where student_id matches the given student)
     *
     * @param student a Student object to get the scores for.
     *
     * @return a List of Score objects for the given Student
     */
    fun getScoresForStudent(student: Student) : List<Score> {
        val scoresList = ArrayList<Score>()
        for (score in scores) {
            if (score.studentId == student.id){
                scoresList.add(score)
            }
        }
        return scoresList
    }

    private var cutScores: ArrayList<CutScore> = ArrayList()

    /**
     * Retrieve a list of assessment types using other parameters within the class.
     *
     * @return a List of AssessmentType.
     */
    fun getAssessmentType(): List<AssessmentType> {
        // DocumentNone is always the first entry. Callers that test for emptiness rely on this
        // list's contents instead.
        var types = ArrayList<AssessmentType>()
        types.add(AssessmentType.DocumentNone)

        // With no material the assessment is treated as raw score, even if scoreType or items say
        // otherwise.
        if (this.material == null) {
            types.add(AssessmentType.RawScore)
            return types
        }

        // Score type 2 short-circuits to open answer without inspecting the items.
        if (this.scoreType == 2) {
            types.add(AssessmentType.DocumentOpenAnswer)
            return types
        }

        for (item in assessmentItems) {
            when(item.itemType) {
                AssessmentItemType.BubbleSheetRubric -> types.add(AssessmentType.DocumentBubbleSheet)
                AssessmentItemType.TrueFalse -> types.add(AssessmentType.DocumentBubbleSheet)
                AssessmentItemType.MultipleChoice -> types.add(AssessmentType.DocumentBubbleSheet)
                AssessmentItemType.Rubric -> types.add(AssessmentType.DocumentRubric)
                AssessmentItemType.TEIQTI -> types.add(AssessmentType.TEIQTI)
                AssessmentItemType.Learnosity -> types.add(AssessmentType.TEILearnosity)
                // Open answer discards every type collected so far. Items after it still append,
                // so the result depends on item order.
                AssessmentItemType.OpenAnswer -> {
                    types = ArrayList()
                    types.add(AssessmentType.DocumentOpenAnswer)
                }
                else -> types.add(AssessmentType.Unknown)
            }
        }

        return types
    }
}
