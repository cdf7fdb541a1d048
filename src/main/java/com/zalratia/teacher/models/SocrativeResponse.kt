/*
 * An immutable value holding a status string and a url string, with data-class equality.
 */
package com.zalratia.teacher.models

data class SocrativeResponse(
    val status:String,
    val url:String
)
