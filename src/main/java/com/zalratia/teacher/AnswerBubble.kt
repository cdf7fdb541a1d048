package com.zalratia.teacher

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * One answer option: a circle with its label centred on it. The whole bubble takes the taps.
 */
class AnswerBubble(context: Context) : FrameLayout(context) {

    val circleView = CircleView(context)
    val textView = TextView(context)

    init {
        // Clickable so the bubble takes taps itself. The circle and label are plain views that
        // don't handle clicks, so their taps pass up to it.
        isClickable = true
        // The circle fills the bubble's height and is drawn centred, so bubbles laid out with equal
        // weights line up as a row of circles.
        addView(circleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        textView.gravity = Gravity.CENTER
        // The label is added after the circle, so it draws on top. It wraps its text and is
        // centred over the circle.
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
