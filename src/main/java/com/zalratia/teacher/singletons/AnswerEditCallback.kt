package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.Gradable
import java.io.IOException
import okhttp3.Call

/**
 * Result of saving a student's answers: the gradable reloaded from the server, or a failure.
 */
interface AnswerEditCallback {
    /**
     * Hands back the gradable as reloaded after the save; read new scores and mastery from it.
     */
    fun onSuccess(updatedGradable: Gradable)
    /**
     * Both arguments are nullable: a save refused before any request is made has neither.
     */
    fun onFailure(e: IOException?, call: Call?)
}
