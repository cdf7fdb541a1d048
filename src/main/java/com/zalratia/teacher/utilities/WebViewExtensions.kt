/*
 * Reads the page's scroll height through JavaScript and hands it to the callback asynchronously.
 */
package com.zalratia.teacher.utilities

import android.webkit.WebView

fun WebView.calculateContentHeight(callback: (height: Int?) -> Unit) {
    this.evaluateJavascript("document.scrollingElement.scrollHeight") { response ->
        callback(response.toIntOrNull())
    }
}
