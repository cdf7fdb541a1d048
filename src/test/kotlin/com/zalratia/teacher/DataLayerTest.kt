/*
 * Checks the model layer against fixed JSON shaped like the server's replies, with no network
 * involved. It covers parsing into Classroom, Gradable, Evidence and Score, as well as cut scores
 * and mastery levels and grading states. It also covers the answers string built for TEI grading,
 * mastery percentages, objective rows, photo evidence files and parceling. Fixtures are written
 * with single quotes and passed through q. classroom() and tei() rebuild the models on every call,
 * so a test that mutates them leaves the others untouched. tei() attaches the classroom fixture,
 * whose students the gradable's student lookups find.
 */
package com.zalratia.teacher

import android.graphics.Bitmap
import android.os.Parcel
import com.google.gson.JsonParser
import com.zalratia.teacher.helpers.ScoreToMasteryPercentages
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Evidence
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.GradingState
import com.zalratia.teacher.models.ItemScoreAnswerChange
import com.zalratia.teacher.models.LearnosityOptions
import com.zalratia.teacher.models.MenuSortOption
import com.zalratia.teacher.models.QTIOptions
import com.zalratia.teacher.models.Score
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.models.StudentDetailObjectiveRow
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.singletons.AssessmentItemsSortState
import com.zalratia.teacher.singletons.TEIGraderHelper
import com.zalratia.teacher.utilities.rubyToJson
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the data layer rests on, through the models as the server's answers fill them. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /**
     * Turns every single quote into a double quote, so {'id':5} becomes {"id":5}. An escaped \'
     * becomes \", which stays a quote inside a JSON string; this is how the Ruby hash texts are
     * embedded in the fixtures.
     */
    private fun q(s: String) = s.replace('\'', '"')

    /**
     * Objective order and cut scores arrive as Ruby hash text inside JSON strings. Student 1 holds
     * the only evidence and the only score, a value of 8 on assessment 31.
     */
    private val classroomJson = q("""{'data':{'classroom':{'id':5,'title':'Math','teacher_id':17,'total_objectives':2,'total_possible':4,
  'objective_order':'[{\'O\'=>12}, {\'B\'=>3}]',
  'students':[{'id':1,'name':'Ava','lname':'Lopez','custom_id':'1001','evidences':[{'id':80,'evidence_type':0,'assessment_id':30,'student_id':1,'note':'n','created_at':'2024-09-03 10:00:00 UTC'}]},
  {'id':2,'name':'Ben','lname':'Kim','custom_id':'1002'},{'id':3,'name':'Cara','lname':'Diaz','custom_id':'1003'}],
  'scale_levels':[{'id':1,'abbr_name':'ny','order':1,'color':{'hex':'d9534f'}},{'id':2,'abbr_name':'ap','order':2,'color':{'hex':'f0ad4e'}},
  {'id':3,'abbr_name':'m','order':3,'color':{'hex':'5cb85c'}},{'id':4,'abbr_name':'ex','order':4,'color':{'hex':'4182c8'}}],
  'assessments':[{'id':31,'classroom_id':5,'title':'Exit','total_score':10,'material':null,'updated_at':'2024-09-05 08:00:00 UTC',
  'cut_scores':'{\'4\'=>\'9\', \'3\'=>\'8\', \'2\'=>\'6\', \'1\'=>\'0\'}','scores':[{'id':7,'student_id':1,'value':8}]}],
  'benchmarks':[{'id':3,'title':'Unit 1','default_access_hash':'b3','updated_at':'2024-09-10 08:00:00 UTC'}]}}}""")

    // Items listed out of seq order; saved TEI answers and progress come as Ruby hash text.
    private val teiJson = q("""{'data':{'assessments':[{'id':30,'classroom_id':5,'title':'TEI','default_access_hash':'h30','material':{'id':1,'obdera':false},
  'assessment_items':[
  {'id':2,'points':4,'seq':1,'item_type':'learnosity','options':{'format':'js','type':226,'qti_xml':{'metadata':{'rubric':'<p>4 full</p>'}}}},
  {'id':1,'points':1,'seq':0,'item_type':'tei_qti','options':{'format':'xml','type':101,'qti_xml':'<assessmentItem/>'}}],
  'scores':[{'id':70,'student_id':1,'value':1,'updated_at':'2024-09-07 09:00:00 UTC','item_scores':[
  {'id':71,'assessment_item_id':1,'points':1,'answer':'{\'RESPONSE\'=>\'ChoiceB\', \'SCORE\'=>1, \'ASSESSMENT_ITEM_ID\'=>1}'},
  {'id':72,'assessment_item_id':2,'points':null,'answer':'{\'RESPONSE\'=>{\'value\'=>\'Atoms\'}, \'SCORE\'=>nil, \'ASSESSMENT_ITEM_ID\'=>2}'}]}]}],
  'score_progress':[{'id':75,'student_id':2,'updated_at':'2024-09-07 09:30:00 UTC',
  'answers':'[{\'RESPONSE\'=>\'ChoiceA\', \'SCORE\'=>0, \'ASSESSMENT_ITEM_ID\'=>1}, {\'RESPONSE\'=>{\'value\'=>\'Stick\'}, \'SCORE\'=>nil, \'ASSESSMENT_ITEM_ID\'=>2}]'}]}}""")

    /**
     * Parsed afresh on every call, so each test gets its own Classroom that no other test shares.
     */
    private fun classroom() = Classroom.getClassroomFromJSON(classroomJson)!!

    private fun tei() = Gradable.getGradableFromJson(teiJson)!!.apply { classroom = classroom() }

    /**
     * Parsed with Gson so that answers compare as JSON trees, ignoring whitespace.
     */
    private fun json(s: String) = JsonParser.parseString(s)

    @Test
    fun answersParsedIntoModels_unreadableAnswersGiveNull() {
        val c = classroom()
        // Timestamps in the server's text form become Date values, and the Ruby objective_order
        // text becomes ordered pairs of type and id.
        assertEquals(Date(1725357600000L), c.getStudentWithId(1)!!.evidences[0].createdAt)
        assertEquals(listOf("O" to 12L, "B" to 3L), c.objectivesOrder.map { it.type to it.id })
        assertEquals("b3", c.getBenchmarkWithID(3)!!.defaultAccessHash)

        val g = tei()
        // The fixture lists items in reverse seq order; NumericOrder puts item 1 (seq 0) before
        // item 2 (seq 1).
        assertEquals(listOf("1", "2"), g.getAllAssessmentItems(AssessmentItemsSortState.NumericOrder).map { it.id })
        // The item_type picks the options class: tei_qti gives QTIOptions and learnosity gives
        // LearnosityOptions.
        assertTrue(g.getAssessmentItemWithID("1")!!.teiOptions is QTIOptions)
        assertTrue(g.getAssessmentItemWithID("2")!!.teiOptions is LearnosityOptions)
        val progress = g.getStudentProgress(g.getStudentWithID(2)!!)!!.answers
        // Progress answers are parsed from Ruby text. Each RESPONSE is kept as JSON text, so a
        // string keeps its quotes, and a SCORE of nil becomes null.
        assertEquals(listOf("\"ChoiceA\"" to 0L, "{\"value\":\"Stick\"}" to null), progress.map { it.responseString to it.score })

        val evidence = Evidence.getEvidenceFromJSON(q("{'data':{'store_evidence':{'id':81,'note':'ok','student_id':2,'updated_at':'2024-09-03 10:00:00 UTC'}}}"))!!
        assertEquals(81L to "ok", evidence.id to evidence.note)
        val score = Score.getRawScoreFromJSON(q("{'data':{'score_raw_score':{'id':9,'value':10,'student_id':1,'scale_level_id':4}}}"))!!
        assertEquals(listOf(9L, 10L, 4L), listOf(score.id, score.value.toLong(), score.scaleLevelId))

        val error = q("{'data':null,'errors':[{'message':'No student'}]}")
        // Unreadable or error replies give null for single objects. The gradable still parses,
        // with no assessments, and the list parser returns an empty list.
        assertNull(Classroom.getClassroomFromJSON("<html>"))
        assertNull(Evidence.getEvidenceFromJSON(error))
        assertNull(Score.getRawScoreFromJSON(error))
        assertTrue(Gradable.getGradableFromJson(error)!!.assessments.isEmpty())
        assertTrue(Assessment.getAssessmentsListFromJSON("").isEmpty())
        assertNull(Assessment.getRawAssessmentFromJSON(null))
        // The nil inside the quoted word vanilla must survive; only the bare nil and the =>
        // separators change.
        assertEquals(q("{'note':'vanilla', 'x':null}"), q("{'note'=>'vanilla', 'x'=>nil}").rubyToJson())
    }

    @Test
    fun cutScoresGiveTheLevelOfTheHighestThresholdReached() {
        val exit = classroom().getAssessmentWithId(31)!!
        // Cut scores come back with the highest level first.
        assertEquals(listOf(4 to 9, 3 to 8, 2 to 6, 1 to 0), exit.getCutScores().map { it.level to it.score })
        // A score gets the highest level whose threshold it meets. 10 and 9 meet 9 for level 4, 8
        // gives 3, 7 meets only 6 for level 2, and 0 gives 1.
        assertEquals(listOf(4, 4, 3, 2, 1), listOf(10, 9, 8, 7, 0).map { exit.levelForScore(it) })
        // With no cut scores at all, the level is 1.
        assertEquals(1, Assessment().levelForScore(5))
        // The same thresholds written in ascending order give the same levels, so the result does
        // not depend on the order in the hash text.
        val ascending = Assessment().apply { cutScoresRaw = q("{'1'=>'0', '2'=>'6', '3'=>'8', '4'=>'9'}") }
        assertEquals(listOf(4, 4, 3, 2, 1), listOf(10, 9, 8, 7, 0).map { ascending.levelForScore(it) })
    }

    @Test
    fun gradingStateOfItemsAndStudents() {
        val g = tei()
        val (ava, ben, cara) = listOf(1L, 2L, 3L).map { g.getStudentWithID(it)!! }
        val (qti, essay) = listOf("1", "2").map { g.getAssessmentItemWithID(it)!! }
        // Ava has a score, but her essay's item score has no points yet: it still needs grading.
        assertEquals(listOf(GradingState.Scored, GradingState.NeedsGrading), listOf(qti, essay).map { g.getItemGradingState(ava, it) })
        // Student 2 has no score, only saved progress. The QTI item counts as scored from its
        // SCORE of 0, while the essay's nil SCORE leaves it needing grading.
        assertEquals(listOf(GradingState.Scored, GradingState.NeedsGrading), listOf(qti, essay).map { g.getItemGradingState(ben, it) })
        // One item that needs grading makes the student need grading. Student 3, with neither a
        // score nor progress, is not scored.
        assertEquals(listOf(GradingState.NeedsGrading, GradingState.NeedsGrading, GradingState.NotScored), listOf(ava, ben, cara).map { g.getGradingState(it) })

        // On a plain assessment, having a score is enough to count as scored.
        val exit = Gradable.newInstance(classroom(), classroom().getAssessmentWithId(31)!!)
        assertEquals(listOf(GradingState.Scored, GradingState.NotScored), listOf(ava, ben).map { exit.getGradingState(it) })
    }

    @Test
    fun masteryTextByLevel_benchmarkByPercent() {
        val c = classroom()
        val exit = Gradable.newInstance(c, c.getAssessmentWithId(31)!!)
        // Student 1's value of 8 meets cut score 8, which is level 3, and its abbreviation m shows
        // as M. Student 2 has no score and shows NS.
        assertEquals(listOf("M", "NS"), listOf(1L, 2L).map { exit.masteryStringForStudent(c.getStudentWithId(it)) })

        // A benchmark whose items carry no points must not divide by zero.
        val bench = Gradable.getGradableFromJson(q("""{'data':{'assessments':[
            {'id':41,'classroom_id':5,'material':{'id':2},'scores':[{'id':1,'student_id':1,'value':0}]},
            {'id':42,'classroom_id':5,'material':{'id':2},'scores':[{'id':2,'student_id':1,'value':0}]}]}}"""))!!.apply { classroom = c }
        assertEquals("0%", bench.masteryStringForStudent(c.getStudentWithId(1)))
    }

    @Test
    fun answersStringTakesChangesThenProgressThenItemScoresThenBlanks() {
        val g = tei()
        val essay = g.getAssessmentItemWithID("2")!!
        // Builds the answers string and parses it, so that comparisons are made on JSON structure.
        fun answers(id: Long, changes: Map<String, ItemScoreAnswerChange> = emptyMap()) =
            json(TEIGraderHelper.getAnswersStringFor(g, g.getStudentWithID(id)!!, changes))
        val change = ItemScoreAnswerChange("{\"value\":\"Stick together\"}", 3, essay)
        // Student 2's change for item 2 overrides the progress answer and gives it a SCORE of 3;
        // item 1 still comes from progress.
        assertEquals(json(q("[{'RESPONSE':'ChoiceA','SCORE':0,'ASSESSMENT_ITEM_ID':1},{'RESPONSE':{'value':'Stick together'},'SCORE':3,'ASSESSMENT_ITEM_ID':2}]")),
            answers(2, mapOf("2" to change)))
        // Student 1 has neither a change nor progress, so both answers come from the item scores,
        // and the essay's null points become a null SCORE.
        assertEquals(json(q("[{'RESPONSE':'ChoiceB','SCORE':1,'ASSESSMENT_ITEM_ID':1},{'RESPONSE':{'value':'Atoms'},'SCORE':null,'ASSESSMENT_ITEM_ID':2}]")),
            answers(1))
        // Nothing answered: a blank answer object for the QTI item, an empty string for the rubric item.
        assertEquals(json(q("[{'RESPONSE':null,'SCORE':0},'']")), answers(3))
    }

    @Test
    fun masteryPercentagesAddUpTo100_assessedNeverAbove100() {
        val c = classroom()
        val levels = c.scaleLevels
        // The calculated level wins over the scale level.
        val scores = listOf(Score().apply { scaleLevelId = 1 }, Score().apply { scaleLevelId = 1; calculatedScaleLevelId = 2 },
            Score().apply { calculatedScaleLevelId = 3 })
        // Each of the three scores is one third, shown as 33, 33 and 34 so that the levels add up
        // to 100, with level 4 at 0. The total_assessed of 75 matches three scores out of the
        // classroom's total_possible of 4.
        assertEquals(mapOf(1L to 33, 2L to 33, 3L to 34, 4L to 0, "total_assessed" to 75),
            ScoreToMasteryPercentages.getMasteryPercentagesFromScores(c, scores, levels, true))
        // Three scores on two objectives: everything is assessed, not more.
        assertEquals(100, ScoreToMasteryPercentages.getMasteryPercentagesFromScores(c, scores, levels, false)["total_assessed"])
        // With no scores, total_assessed is 0.
        assertEquals(0, ScoreToMasteryPercentages.getMasteryPercentagesFromScores(c, emptyList(), levels, true)["total_assessed"])
    }

    @Test
    fun objectiveRowsTakeTheCurrentScore_assessedCountsEachObjectiveOnce() {
        // No objective_order (the empty default); two current scores on objective 12, none on 13.
        val c = Classroom.getClassroomFromJSON(q("""{'data':{'classroom':{'id':5,'students':[{'id':1}],'objectives':[{'id':12},{'id':13}],
  'scale_levels':[{'id':1,'abbr_name':'ny','color':{'hex':'d9534f'}},{'id':2,'abbr_name':'m','color':{'hex':'5cb85c'}}],
  'assessments':[{'id':31,'objective_id':12,'scores':[{'id':7,'student_id':1,'calculated_scale_level_id':1},{'id':8,'student_id':1,'current':true,'calculated_scale_level_id':2}]},
  {'id':32,'objective_id':12,'scores':[{'id':9,'student_id':1,'current':true,'calculated_scale_level_id':2}]}]}}}"""))!!
        val ava = c.getStudentWithId(1)!!
        // Without objective_order the sorted rows are empty, even though the student has scores.
        assertTrue(c.getSortedObjectiveRowsByMasteryForStudent(SortOption("", MenuSortOption.StudentName), ava, true).isEmpty())
        // The row uses only current scores, and both current ones are at calculated level 2, so it
        // reads m with value 2. The non-current score at level 1 plays no part.
        val row = StudentDetailObjectiveRow(ava, c.getObjectiveWithId(12)!!, c.assessments, c)
        assertEquals("m" to 2, row.masteryString() to row.masteryValue())
        // Objective 12 counts once despite having two current scores, and objective 13 has none,
        // so one of two objectives is assessed, giving 50.
        assertEquals(50, c.studentPercentageAssessed(ava))
        // The objective colour is compared as a packed ARGB int.
        assertEquals(0xFF555555.toInt(), c.objectiveColorForStudent(ava, c.getObjectiveWithId(12)!!))
    }

    @Test
    fun photoEvidenceHasThePathOfItsBitmapAtOnce() {
        // Setting tempBitmap writes it to a file at once, so the path already points at a file
        // that is not empty.
        val photo = Evidence.newInstance(1, 30, 1).apply { tempBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888) }
        assertTrue(File(photo.tempBitmapPath!!).length() > 0)
        // Clearing the bitmap clears the path as well.
        photo.tempBitmap = null
        assertNull(photo.tempBitmapPath)
    }

    @Test
    fun teacherUpdateReplacesTheClassroom_classroomWithLinkedBenchmarkParcels() {
        val teacher = Teacher().apply { classrooms = mutableListOf(classroom()) }
        val fresh = classroom()
        // updateClassroom replaces the classroom that has the same id instead of adding one, and
        // stores the new object itself.
        teacher.updateClassroom(fresh)
        assertEquals(1, teacher.classrooms.size)
        assertTrue(teacher.classrooms[0] === fresh)

        teacher.allAssessmentsForSearch() // links each benchmark back to its classroom
        // This is a round trip through a Parcel: the read position must go back to 0 before
        // reading, and the parcel is recycled afterwards.
        val parcel = Parcel.obtain()
        fresh.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = Classroom.createFromParcel(parcel)
        parcel.recycle()
        // Benchmarks and students both survive parceling.
        assertEquals(listOf("Unit 1"), back.benchmarks.map { it.title })
        assertEquals(3, back.students.size)
    }
}
