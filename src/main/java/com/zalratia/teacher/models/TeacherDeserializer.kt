/*
 * Builds a Teacher from only the id, first_name and last_name keys of a JSON object, falling back
 * to -1 and empty names when a key is absent; every other field keeps its default, so title, email
 * and classrooms stay empty.
 */
package com.zalratia.teacher.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class TeacherDeserializer: JsonDeserializer<Teacher> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Teacher {
        val jsonObject = json as JsonObject
        val id = jsonObject.get("id")?.asLong
        val firstName = jsonObject.get("first_name")?.asString
        val lastName = jsonObject.get("last_name")?.asString
        val teacher = Teacher()
        teacher.id = id ?: -1
        teacher.firstName = firstName ?: ""
        teacher.lastName = lastName ?: ""
        return teacher
    }

}
