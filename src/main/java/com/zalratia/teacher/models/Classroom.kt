/*
 * Holds one classroom's data, parsed from JSON by Gson and passed between Android components as a
 * Parcelable, along with queries that filter, count and sort its students, objectives,
 * assessments, scores, scale levels and benchmarks. Most queries scan the assessments and each
 * assessment's scores on every call and match entities by id with a linear search, so they see the
 * lists as they currently stand. Several score queries write the owning assessment id into scores
 * that lack one, and scaleLevelScoreMap skips scores whose assessment id is unset, so its result
 * can depend on which queries ran first. The parsed objective order and the group colors are
 * cached per instance and are not written to the parcel.
 */
package com.zalratia.teacher.models

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.zalratia.teacher.utilities.LOG_TAG
import kotlin.math.roundToInt

/**
 * Gson fills the properties marked with SerializedName from the matching JSON keys, and the Parcel
 * constructor and writeToParcel copy the same data field by field.
 */
class Classroom : Parcelable {

    @JvmField
    @SerializedName("id")
    var id: String = ""
    @SerializedName("title")
    var title: String = ""
    @SerializedName("name")
    var name : String = ""
    @SerializedName("grade_and_subject")
    var gradeAndSubject: String = ""
    @SerializedName("core")
    var core: String = ""
    @SerializedName("folder_color")
    var folderColorString: String = ""
    /**
     * Raw text for the objective order, parsed on demand by the objectivesOrder getter.
     */
    @SerializedName("objective_order")
    var objectiveOrderString: String = ""

    @JvmField
    @SerializedName("students")
    var students = ArrayList<Student>()
    @JvmField
    @SerializedName("objectives")
    var objectives = ArrayList<Objective>()
    @SerializedName("scale_levels")
    var scaleLevels = ArrayList<ScaleLevel>()
    @JvmField
    @SerializedName("assessments")
    var assessments = ArrayList<Assessment>()
    @JvmField
    @SerializedName("benchmarks")
    var benchmarks = ArrayList<Benchmark>()

    /**
     * Written to and read from the parcel as an int; not used by any query here.
     */
    @SerializedName("priority")
    var priority: Int = 0
    @SerializedName("archived")
    var archived: Boolean = false
    @SerializedName("team_id")
    var teamId: Long? = null
    @JvmField
    @SerializedName("teacher_id")
    var teacherId: Long? = null
    @SerializedName("total_objectives")
    var totalNumberOfObjectives: Long = 0
    @SerializedName("total_possible")
    var totalPossible: Long = 0

    // Lazily parsed from objectiveOrderString, one entry per {...} block
    var objectivesOrder: java.util.ArrayList<ObjectiveOrder>
        get() {
            // The result is cached only once it is non-empty, so a string that yields no entries
            // is parsed again on every read. Assigning through the setter replaces the cache, and
            // later changes to objectiveOrderString are then not picked up. A string shorter than
            // two characters (the empty default) cannot hold the brackets and yields no entries.
            if (mObjectivesOrder.isEmpty() && objectiveOrderString.length >= 2) {
                // Drops the first and last character, the outer brackets around the list.
                var workingString = objectiveOrderString.substring(1, objectiveOrderString.length - 1)
                // Each pass takes the text between the next "{" and the first "}" after it, then
                // cuts the working string just past that "}". For example, with the outer brackets
                // already removed, {"o"=>5}, {"b"=>7} yields the block "o"=>5 first and continues
                // with , {"b"=>7}.
                var firstBraceLocation = workingString.indexOf("{")
                var closeBraceLocation = workingString.indexOf("}")
                // Ends when no "}" remains (indexOf gives -1) or when a "}" sits at index 0 of the
                // remaining text.
                while (closeBraceLocation < workingString.length && closeBraceLocation > 0) {
                    val objectiveInfo = workingString.substring(firstBraceLocation + 1, closeBraceLocation)
                    // Only the first comma-separated property of a block is used, split on "=>"
                    // into key and value; for the block "o"=>5 this gives the two parts "o" and 5.
                    val objectiveProperties = objectiveInfo.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].split("=>".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A property without exactly one "=>" is skipped without an entry, but the
                    // loop still moves past its block.
                    if (objectiveProperties.size == 2) {
                        try {
                            val nextObjectiveOrder = ObjectiveOrder()
                            // The value must parse as a Long with nothing around it; " 5" with a
                            // leading space throws, and the catch below skips the block.
                            nextObjectiveOrder.id = java.lang.Long.parseLong(objectiveProperties[1])

                            // Keeps only the second character of the key, so a quoted key "o"
                            // gives the type o; a key shorter than two characters throws and is
                            // skipped by the catch.
                            nextObjectiveOrder.type = objectiveProperties[0].substring(1, 2)

                            mObjectivesOrder.add(nextObjectiveOrder)
                        } catch (e: Exception) {
                            Log.d(LOG_TAG, "Error parsing number for cut scores")
                        }

                    }

                    // Moves one character past the "}" so the next search starts after the block
                    // just handled.
                    closeBraceLocation += 1
                    workingString = workingString.substring(closeBraceLocation, workingString.length)

                    firstBraceLocation = workingString.indexOf("{")
                    closeBraceLocation = workingString.indexOf("}")
                }
            }

            return mObjectivesOrder
        }
        set(value) {
            mObjectivesOrder = value
        }

    /**
     * Backing list for objectivesOrder; starts empty, which makes the getter parse on first read.
     */
    private var mObjectivesOrder = java.util.ArrayList<ObjectiveOrder>()


    /**
     * Caches a color int for each objective group id, filled by getColorForObjective.
     */
    private var objectiveColorMutableMap: MutableMap<Int, Int> = mutableMapOf()

    /**
     * Constructor
     */

    constructor()
    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change to one side must
     * be mirrored on the other or every later field is read from the wrong place.
     */
    constructor(parcel: Parcel) : this() {

        id = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        gradeAndSubject = parcel.readString() ?: ""
        core = parcel.readString() ?: ""
        folderColorString = parcel.readString() ?: ""
        priority = parcel.readInt()
        archived = parcel.readInt() == 1
        objectiveOrderString = parcel.readString() ?: ""
        // An empty string written for a null id fails toLongOrNull, so a null team id comes back
        // as null.
        teamId = parcel.readString()?.toLongOrNull()
        teacherId = parcel.readString()?.toLongOrNull()
        totalNumberOfObjectives = parcel.readLong()
        totalPossible = parcel.readLong()

        // Each list is read with its element class's loader, matching the writeList calls.
        students = parcel.readArrayList(Student::class.java.classLoader) as ArrayList<Student>
        objectives = parcel.readArrayList(Objective::class.java.classLoader) as ArrayList<Objective>
        scaleLevels = parcel.readArrayList(ScaleLevel::class.java.classLoader) as ArrayList<ScaleLevel>
        assessments = parcel.readArrayList(Assessment::class.java.classLoader) as ArrayList<Assessment>
        benchmarks = parcel.readArrayList(Benchmark::class.java.classLoader) as ArrayList<Benchmark>

    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(id)
        dest?.writeString(title)
        dest?.writeString(name)
        dest?.writeString(gradeAndSubject)
        dest?.writeString(core)
        dest?.writeString(folderColorString)
        dest?.writeInt(priority)
        dest?.writeInt(if (archived) 1 else 0)
        dest?.writeString(objectiveOrderString)
        // Null ids are written as empty strings so the reader always finds a string to read in
        // this slot.
        dest?.writeString(teamId?.toString() ?: "")
        dest?.writeString(teacherId?.toString() ?: "")
        dest?.writeLong(totalNumberOfObjectives)
        dest?.writeLong(totalPossible)

        dest?.writeList(students)
        dest?.writeList(objectives)
        dest?.writeList(scaleLevels)
        dest?.writeList(assessments)
        dest?.writeList(benchmarks)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getStudentWithId(studentId: Long) : Student? {
        return students.firstOrNull { it.id == studentId }
    }

    fun getObjectiveWithId(objectiveId: Long): Objective? {
        return objectives.firstOrNull { it.id == objectiveId }
    }

    /**
     * A null id selects the last scale level, which requires scaleLevels to be non-empty; a
     * non-null id with no match returns null.
     */
    fun getScaleLevelForId(id: Long?): ScaleLevel? {
        if (id == null) {
            return scaleLevels[(scaleLevels.size - 1)]
        }
        return scaleLevels.firstOrNull { it.id == id }
    }

    /**
     * Sorts a copy by displayName, so students keeps its order; false reverses the sorted copy
     * into descending order.
     */
    fun getSortedStudents(alphabetical : Boolean) : ArrayList<Student> {
        val sortedStudents = ArrayList(students)

        sortedStudents.sortWith(Comparator { m1: Student, m2: Student -> m1.displayName().compareTo(m2.displayName()) })
        if (!alphabetical)
            sortedStudents.reverse()
        return sortedStudents
    }

    /**
     * Orders a copy by customId converted with toLong(); every student's customId has to convert
     * for the sort to finish.
     */
    fun getSortedStudentsByID(alphabetical : Boolean) : ArrayList<Student> {
        val sortedStudents = ArrayList(students)

        sortedStudents.sortWith(Comparator { m1: Student, m2: Student -> m1.customId.toLong().compareTo(m2.customId.toLong()) })
        if (!alphabetical)
            sortedStudents.reverse()
        return sortedStudents
    }

    /**
     * Orders objectives by how many current scores reached the first scale level, breaking ties by
     * the count at the last scale level. Both maps hold a zero for every scale level id, so the
     * non-null assertions below hold while scaleLevels is non-empty. Each comparison rebuilds both
     * maps by scanning all assessments.
     */
    fun getSortedObjectivesByMastery(ascending: Boolean) : ArrayList<Objective> {
        val sortedObjectives = ArrayList(objectives)
        sortedObjectives.sortWith(Comparator { m1: Objective, m2: Objective ->
            var sortValue = 0
            val scaleLevel = scaleLevels[0]

            val m1Map = scaleLevelScoreMapForObjective(m1)
            val m2Map = scaleLevelScoreMapForObjective(m2)
            val m1Count = m1Map[scaleLevel.id]
            val m2Count = m2Map[scaleLevel.id]

            sortValue = m1Count!!.compareTo(m2Count!!)

            if (sortValue == 0) {
                val topScaleLevel = scaleLevels[(scaleLevels.size - 1)]

                val m1SecondMap = scaleLevelScoreMapForObjective(m1)
                val m2SecondMap = scaleLevelScoreMapForObjective(m2)
                val m1SecondCount = m1SecondMap[topScaleLevel.id]
                val m2SecondCount = m2SecondMap[topScaleLevel.id]

                sortValue = m1SecondCount!!.compareTo(m2SecondCount!!)
            }


            sortValue
        })

        // Descending order is the ascending result reversed, so tied objectives also swap places.
        if (!ascending)
            sortedObjectives.reverse()

        return sortedObjectives
    }


    /**
     * Collects current scores whose assessment's objective is missing or has no parent
     * objectiveId, and fills in each visited current score's missing assessmentId.
     */
    fun getAllScoresForPercentages(): List<Score> {
        val scores = ArrayList<Score>()
        for (assessment in assessments) {
            for (score in assessment.scores) {
                if (score.current) {
                    if (score.assessmentId == null) {
                        score.assessmentId = assessment.id
                    }
                    // An assessment whose objective is not found passes the check below, since the
                    // safe call yields null.
                    val assessmentObjective = getObjectiveWithID(assessment.objectiveId)
                    if (assessmentObjective?.objectiveId == null) {
                        scores.add(score)
                    }
                }
            }
        }

        return scores
    }

    /**
     * Unlike getAllScoresForPercentages, a score is kept only when its assessment and that
     * assessment's objective are both found.
     */
    fun getAllScoresForStudentForPercentages(student: Student): List<Score> {
        val scores = ArrayList<Score>()
        val studentScores = getAllScoresForStudent(student)
        for (score in studentScores) {
            // The call just above fills in missing assessment ids, so this lookup normally finds
            // the score's assessment; an id of -1 is used when none is set and skips the score if
            // no assessment has that id.
            val assessment = getAssessmentWithId(score.assessmentId
                    ?: -1) ?: continue
            val assessmentObjective = getObjectiveWithID(assessment.objectiveId)
            if (assessmentObjective != null) {
                if (score.current && assessmentObjective.objectiveId == null) {
                    scores.add(score)
                }
            }
        }
        return scores
    }

    /**
     * Returns every score of the student across all assessments, current or not, and fills in
     * missing assessmentId values along the way.
     */
    fun getAllScoresForStudent(student: Student): ArrayList<Score> {
        val studentScores = ArrayList<Score>()
        for (assessment in assessments) {
            for (score in assessment.scores) {
                if (score.studentId != null && score.studentId == student.id) {
                    if (score.assessmentId == null) {
                        score.assessmentId = assessment.id
                    }
                    studentScores.add(score)
                }
            }
        }
        return studentScores
    }

    fun getScoresForStudentForAssessment(student: Student, assessment: Assessment) : ArrayList<Score> {
        val studentScores = ArrayList<Score>()
        for (score in assessment.scores) {
            if (score.studentId != null && score.studentId == student.id) {

                if (score.assessmentId == null)
                    score.assessmentId = assessment.id
                studentScores.add(score)
            }
        }
        return studentScores
    }

    /**
     * Only assessments linked directly to this objective are scanned; non-current scores are
     * included, and assessmentId is not filled in here.
     */
    fun getScoresForStudentForObjective(student: Student, objective: Objective) : ArrayList<Score> {
        val studentScores = ArrayList<Score>()
        for (assessment in assessments) {
            if (assessment.objectiveId != objective.id) {
                continue
            }

            for (score in assessment.scores) {
                if (score.studentId != null && score.studentId == student.id) {
                    studentScores.add(score)
                }
            }
        }
        return studentScores
    }

    /**
     * Builds one row per entry of objectivesOrder whose id matches an objective, so objectives
     * absent from the order string get no row; other sort options keep that order.
     */
    fun getSortedObjectiveRowsByMasteryForStudent(sortOption: SortOption, student: Student?, ascending: Boolean) : ArrayList<StudentDetailObjectiveRow> {
        val objectiveRows = ArrayList<StudentDetailObjectiveRow>()
        if (student == null) {
            return objectiveRows
        }

        for (objectiveOrder in objectivesOrder) {
            val objective = getObjectiveWithID(objectiveOrder.id) ?: continue
            objectiveRows.add(
                StudentDetailObjectiveRow(student, objective, getStudentAssessmentsForObjective(objective), this)
            )
        }

        // Sorts by mastery from high to low; rows without a value count as -1 and end up last.
        if (sortOption.option == MenuSortOption.MasteryToRemediation) {
            objectiveRows.sortWith(Comparator { m1: StudentDetailObjectiveRow, m2: StudentDetailObjectiveRow ->
                val value1 = m1.masteryValue() ?: -1; val value2 = m2.masteryValue() ?: -1
                value2.compareTo(value1)
            })
        } else if (sortOption.option == MenuSortOption.RemediationToMastery) {
            // Rows without a value count as 100 and sort first in this descending pass; the
            // reverse then gives low to high with them last. For example, 80, null and 20 become
            // 100, 80, 20 and then 20, 80, null.
            objectiveRows.sortWith(Comparator { m1: StudentDetailObjectiveRow, m2: StudentDetailObjectiveRow ->
                val value1 = m1.masteryValue() ?: 100; val value2 = m2.masteryValue() ?: 100
                value2.compareTo(value1)
            })
            objectiveRows.reverse()
        }

        // Descending reverses whatever order the chosen sort produced.
        if (!ascending) {
            objectiveRows.reverse()
        }

        return objectiveRows
    }

    fun getSortedBenchmarks(ascending: Boolean) : ArrayList<Benchmark> {
        val sortedBenchmarks = ArrayList(benchmarks)
        // Every benchmark needs a non-null title, or the assertion throws during the sort.
        sortedBenchmarks.sortWith(Comparator { m1: Benchmark, m2: Benchmark -> m1.title!!.compareTo(m2.title!!) })
        if (!ascending) {
            sortedBenchmarks.reverse()
        }
        return sortedBenchmarks
    }

    /**
     * Includes top-level assessments (no parentAssessmentId) linked either to this objective or to
     * an objective whose own objectiveId is this objective's id.
     */
    fun getStudentAssessmentsForObjective(objective: Objective): List<Assessment> {
        val objectiveAssessments = ArrayList<Assessment>()
        val objectiveId = objective.id
        for (assessment in assessments) {
            val assessmentObjective = getObjectiveWithId(assessment.objectiveId)
            if (assessment.objectiveId != objectiveId && (assessmentObjective == null || assessmentObjective.objectiveId == null || (assessmentObjective.objectiveId != objectiveId))) {
                continue
            }
            if (assessment.parentAssessmentId == null) {
                objectiveAssessments.add(assessment)
            }
        }

        return objectiveAssessments
    }

    /**
     * Keeps top-level, titled assessments linked directly to the objective whose material is
     * absent or not a district benchmark; a null objective is matched by the id -1.
     */
    fun getAssessmentsForObjective(objective: Objective?): ArrayList<Assessment> {
        val objectiveAssessments = ArrayList<Assessment>()
        val objectiveId = objective?.id ?: -1L
        for (assessment in assessments) {
            if (assessment.objectiveId == objectiveId && ((assessment.material == null || !assessment.material!!.isDistrictBenchmark) || assessment.material == null)) {
                if (assessment.title == null) {
                    continue
                }
                if (assessment.parentAssessmentId == null) {
                    objectiveAssessments.add(assessment)
                }
            }
        }

        return objectiveAssessments
    }

    /**
     * An objective appears once for each assessment that links it to the benchmark, so repeats are
     * possible; the result is sorted by objective name.
     */
    fun getObjectivesForBenchmark(benchmark: Benchmark): ArrayList<Objective> {
        val benchmarkObjectives = ArrayList<Objective>()
        for (assessment in assessments) {
            if (assessment.benchmarkId == null || benchmark.id != assessment.benchmarkId) {
                continue
            }
            val objective = getObjectiveWithID(assessment.objectiveId)
            if (objective != null) {
                benchmarkObjectives.add(objective)
            }
        }
        benchmarkObjectives.sortWith(Comparator { m1: Objective, m2: Objective -> m1.name.compareTo(m2.name) })
        return benchmarkObjectives
    }

    fun getBenchmarkWithID(id: Long): Benchmark? {
        return benchmarks.firstOrNull { it.id == id }
    }

    /**
     * Starts every scale level at zero and counts current scores whose assessment (looked up by
     * the score's assessmentId) has an objective without a parent objectiveId. A score with no
     * assessmentId set is skipped, so the count can be lower before one of the getAllScores
     * methods has filled those ids in.
     */
    fun scaleLevelScoreMap(): HashMap<Long, Int> {
        val scaleLevelCount = HashMap<Long, Int>()
        for (scaleLevel in scaleLevels) {
            scaleLevelCount.put(scaleLevel.id, 0)
        }

        for (assessment in assessments) {
            for (score in assessment.scores) {
                val levelId = score.calculatedScaleLevelId
                if (levelId != null) {
                    // This lookup shadows the loop variable and uses the assessment named by the
                    // score rather than the one being iterated.
                    val assessment = getAssessmentWithId(score.assessmentId ?: continue) ?: continue
                    val assessmentObjective = getObjectiveWithID(assessment.objectiveId) ?: continue
                    if (score.current) {
                        if (assessmentObjective.objectiveId == null) {
                            // A level id missing from scaleLevels is still counted under a new
                            // key.
                            val currentCount = scaleLevelCount[levelId] ?: 0
                            scaleLevelCount.put(levelId, currentCount + 1)
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Score: " + score)
                }
            }
        }
        return scaleLevelCount
    }

    fun getAssessmentWithId(id: Long): Assessment? {
        return assessments.firstOrNull { it.id == id }
    }

    fun getAssessmentsForBenchmark(benchmark: Benchmark?): List<Assessment> {

        val assessmentsForBenchmark = ArrayList<Assessment>()
        val benchmarkId = benchmark?.id
        for (assessment in assessments) {
            if (assessment.benchmarkId != null) {
                val assessmentBenchmarkId = assessment.benchmarkId!!
                if (benchmarkId == null || benchmarkId != assessmentBenchmarkId) {
                    continue
                }
                assessmentsForBenchmark.add(assessment)
            }
        }

        return assessmentsForBenchmark
    }

    fun getObjectiveWithID(id: Long): Objective? {
        return objectives.firstOrNull { it.id == id }
    }

    /**
     * Counts current scores per calculated scale level for assessments linked directly to the
     * objective; every known level starts at zero, and unknown level ids get a new key.
     */
    fun scaleLevelScoreMapForObjective(objective: Objective): HashMap<Long, Int> {
        val scaleLevelCount = HashMap<Long, Int>()
        for (scaleLevel in scaleLevels) {
            scaleLevelCount[scaleLevel.id] = 0
        }

        for (assessment in assessments) {
            if (assessment.objectiveId != objective.id) {
                continue
            }

            for (score in assessment.scores) {
                if (!score.current) {
                    continue
                }

                val levelId = score.calculatedScaleLevelId

                if (levelId != null) {
                    val currentCount = scaleLevelCount[levelId] ?: 0
                    scaleLevelCount[levelId] = currentCount + 1
                } else {
                    Log.d(LOG_TAG, "Score: $score")
                }
            }
        }
        return scaleLevelCount
    }

    /**
     * Counts every score of the assessment with a calculated level, including non-current ones.
     */
    fun scaleLevelScoreMapForAssessment(assessment: Assessment): HashMap<Long, Int> {
        val scaleLevelCount = HashMap<Long, Int>()
        for (scaleLevel in scaleLevels) {
            scaleLevelCount.put(scaleLevel.id, 0)
        }

        for (score in assessment.scores) {
            val levelId = score.calculatedScaleLevelId
            if (levelId != null) {
                val currentCount = scaleLevelCount[levelId] ?: 0
                scaleLevelCount.put(levelId, currentCount + 1)
            } else {
                Log.d(LOG_TAG, "Score: $score")
            }
        }
        return scaleLevelCount
    }

    /**
     * Returns the same gray for every student and objective.
     */
    fun objectiveColorForStudent(student: Student, objective: Objective): Int {
        return Color.parseColor("#555555")
    }

    /**
     * Both fields belong to the color assignment below and keep their values across calls on this
     * instance.
     */
    private var currentGroupId: Int = -1
    private var counter = 1
    /**
     * The color depends on the order in which groups are first seen: the nth distinct group gets
     * palette index n, starting at 1, so index 0 is never picked by the counter. For example,
     * groups 7, 3, 7, 9 get indexes 1, 2, 1 (cached) and 3. From the 26th distinct group on, the
     * index is past the palette and the fallback gray is used.
     */
    fun getColorForObjective(objective: Objective): Int {
        // Objectives without a group all get the fixed gray and are not cached.
        val groupId = objective.objectiveGroupId?.toInt() ?: return  Color.parseColor("#4c4c4c")
        var color = objectiveColorMutableMap[groupId]
        if (color == null) {
            if (currentGroupId == -1) {
                currentGroupId = groupId
            }

            // A group reaching this point is never cached, and currentGroupId always holds the
            // last cached group, so every new group after the first one advances the counter.
            if (currentGroupId != groupId) {
                counter += 1
                currentGroupId = groupId
            }

            val colors = arrayOf("#4c4c4c", "#4182c8", "#f56ee1", "#6ecdd7", "#aa2323", "#aa8250", "#967daf", "#9B2743"
            ,"#BD0D18","#2C3A45","#0088CE","#03202F","#FB4F14","#26201E","#0D254C","#008D97","#3B0160", "#008348","#333366","#006BB6","#FFB612","#9F792C","#74B4FA","#203731","#FFD800","#A5ACAF")
            val chosen = colors.getOrElse(counter) { "#cccccc" }
            color = Color.parseColor(chosen)
            objectiveColorMutableMap.put(groupId, color)
        }
        return color
    }

    /**
     * A null student gives an empty map with no scale level keys; otherwise every level starts at
     * zero and the student's current scored results are counted.
     */
    fun scoreMapForStudent(student: Student?): HashMap<Long, Int> {
        val scaleLevelCount = HashMap<Long, Int>()
        if (student == null) {
            return scaleLevelCount
        }
        for (scaleLevel in scaleLevels) {
            scaleLevelCount[scaleLevel.id] = 0
        }

        for (assessment in assessments) {
            for (score in assessment.scores) {
                if (!score.current || score.studentId == null || score.studentId != student.id) {
                    continue
                }

                val levelId = score.calculatedScaleLevelId

                if (levelId != null) {
                    val currentCount = scaleLevelCount[levelId] ?: 0
                    scaleLevelCount[levelId] = currentCount + 1
                }
            }
        }
        return scaleLevelCount
    }

    /**
     * Gives the share of the student's counted scores at this level as a whole percent. Adding
     * 0.005 before truncating rounds to the nearest percent: 1 of 3 gives 33.83, shown as 33, and
     * 2 of 3 gives 67. With no counted scores, 0 over 0.0 is NaN, which toInt() turns into 0.
     */
    fun studentPercentageStringForScaleLevel(scaleLevel: ScaleLevel?, student: Student?): String {
        if (scaleLevel != null && student != null) {
            val scoreMap = scoreMapForStudent(student)

            var totalAssessments = 0
            // The total sums only the levels listed in scaleLevels, so scores under unknown level
            // ids are left out of it.
            for (sl in scaleLevels) {
                val slCount = scoreMap[sl.id] ?: 0
                totalAssessments += slCount
            }

            val rawCategoryCount = scoreMap[scaleLevel.id] ?: 0
            val rawTotal = totalAssessments.toDouble()
            return (((rawCategoryCount / rawTotal) + 0.005) * 100).toInt().toString()
        }
        return "0"
    }

    fun studentPercentageAssessed(student: Student?): Int {
        if (student != null) {
            // Counts the objectives with a scored current assessment, so several scores on one
            // objective count once.
            val totalAssessments = objectives.count { objective ->
                getScoresForStudentForObjective(student, objective).any { it.current && it.calculatedScaleLevelId != null }
            }

            // Checked after counting; with no objectives the count is zero and this return avoids
            // dividing by zero.
            if (objectives.isEmpty()) {
                return 0
            }

            // Assessed objectives over all objectives. For example, 1 of 2 objectives gives 50.
            return ((totalAssessments.toFloat() / objectives.size) * 100).roundToInt()
        }
        return 0
    }

    /**
     * A null student gives "0", the same text studentPercentageAssessed would yield.
     */
    fun studentPercentageAssessedString(student: Student?) : String {
        if (student != null) {
            return "${studentPercentageAssessed(student)}"
        }
        return "0"
    }

    /**
     * Named CREATOR so Android's Parcelable machinery finds the factory as a static field on the
     * class.
     */
    companion object CREATOR : Parcelable.Creator<Classroom> {
        override fun createFromParcel(parcel: Parcel): Classroom {
            return Classroom(parcel)
        }

        override fun newArray(size: Int): Array<Classroom?> {
            return arrayOfNulls(size)
        }

        /**
         * Any parsing exception, or a response without a wrapper, gives null instead of a
         * classroom.
         */
        fun getClassroomFromJSON(jsonString: String?): Classroom? {
            try {
                // Dates in the JSON are read with this pattern, which ends in a time zone name.
                val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").create()
                val classroomResponse = gson.fromJson<ClassroomResponse>(jsonString, ClassroomResponse::class.java)
                return classroomResponse?.wrapper?.classroom
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Unlike getClassroomFromJSON, parsing errors are not caught here and reach the caller; a
         * missing list gives an empty one.
         */
        fun getClassroomsListFromJSON(jsonString: String?): java.util.ArrayList<Classroom> {
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").create()
            val classroomResponse = gson.fromJson<ClassroomResponse>(jsonString, ClassroomResponse::class.java)
            return classroomResponse.wrapper?.allClassrooms ?: ArrayList()
        }
    }


}
