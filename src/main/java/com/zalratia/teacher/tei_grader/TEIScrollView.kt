/*
 * A ScrollView whose touch scrolling can be turned off at run time through one flag. All four view
 * constructors pass straight to the superclass.
 */
package com.zalratia.teacher.tei_grader

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class TEIScrollView : ScrollView {
    val DEBUG_TAG = "TEIScrollView"

    /**
     * When false, both touch methods return false without calling ScrollView, so drags neither
     * scroll the view nor are taken from its children.
     */
    var isScrollable : Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return isScrollable && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return isScrollable && super.onInterceptTouchEvent(ev)
    }
}
