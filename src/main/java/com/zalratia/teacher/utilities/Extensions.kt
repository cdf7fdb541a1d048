/*
 * Android helpers for views, activities and sizes. Pixel conversions use the system display
 * density. Bar heights are looked up by system resource name and are 0 when it is absent. The busy
 * overlay functions share state only through the R.id.busy_view id: showBusyView reuses a view
 * found under that id, or else inflates, tags and fades in a new one. hideBusyView clears the id
 * before fading the overlay out and removing it. The button helpers fade alpha over 300 ms;
 * enabling waits for the fade to end, while disabling happens at once.
 */
package com.zalratia.teacher.utilities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout

import com.zalratia.teacher.R

@SuppressLint("Recycle")
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Multiplies by density and truncates; for example, 10 at density 2.75 gives 27.5, stored as 27
 * pixels.
 */
fun Int.toPixels() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Divides and truncates, so 27 pixels at density 2.75 gives 9.8, stored as 9, and a round trip can
 * lose a unit.
 */
fun Int.toDp() = (this / Resources.getSystem().displayMetrics.density).toInt()

fun enableButton(button: Button?) {
    button?.animate()?.setDuration(300)?.alpha(1.0f)?.setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            button.alpha = 1.0f
            button.isEnabled = true
        }
    })
}

fun disableButton(button: Button?) {
    button?.isEnabled = false
    button?.animate()?.setDuration(300)?.alpha(0.5f)?.setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            button.alpha = 0.5f
        }
    })

}

fun Activity.dismissKeyboard() {
    if(this.currentFocus != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.currentFocus?.windowToken, 0)
    }
}

fun Activity.dismissKeyboard(newFocusView: View) {
    dismissKeyboard()
    newFocusView.requestFocus()
}

/**
 * getIdentifier returns 0 when the dimension is not defined, and the height is then 0.
 */
fun Activity.getStatusBarHeight(): Int = when {
    resources.getIdentifier("status_bar_height", "dimen", "android") > 0 -> {
        resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))
    }
    else -> 0
}

fun Activity.getActionBarHeight(): Int {
    val tv = TypedValue()
    return when {
        // resolveAttribute returns false when the theme lacks actionBarSize, and the height is
        // then 0.
        theme.resolveAttribute(android.R.attr.actionBarSize, tv, true) -> {
            TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }
        else -> 0
    }
}

fun Activity.getBottomNavHeight(): Int = when {
    resources.getIdentifier("navigation_bar_height", "dimen", "android") > 0 -> {
        resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"))
    }
    else -> 0
}

/**
 * True for any string that holds '@' anywhere, so "a@" passes and "" fails.
 */
fun isEmailValid(email: String) : Boolean {
    return email.contains("@")
}

val Activity.rootView: ViewGroup
    get() = findViewById(R.id.root_view)

/**
 * Climbs from the content frame to the root of its window, so overlays cover everything in the
 * window.
 */
val Activity.rootViewGroup: ViewGroup
    get() = (this.findViewById<ViewGroup>(android.R.id.content)).rootView as ViewGroup

fun Activity.showBusyView(): FrameLayout {
    return showBusyViewIn(this.rootViewGroup)
}

fun Activity.showBusyViewIn(container: ViewGroup): FrameLayout {
    // A view still found under R.id.busy_view is returned as is, so repeated calls don't stack
    // overlays.
    return (findViewById<View>(R.id.busy_view) as? FrameLayout) ?: run {
        val overlayView = (LayoutInflater.from(this).inflate(R.layout.busy_view, container, false) as FrameLayout).apply {
            // Swallow touches so the views underneath can't be used while busy
            this.setOnTouchListener { _, _ ->
                true
            }
            id = R.id.busy_view
        }
        // runOnUiThread posts the block when called from another thread, so the returned overlay
        // may not be attached yet.
        runOnUiThread {
            container.addView(overlayView)
            overlayView.alpha = 0.0f
            overlayView.animate().alpha(1.0f).setDuration(200).withEndAction {
                overlayView.alpha = 1.0f
            }.start()
        }
        return overlayView
    }
}

fun Activity.hideBusyView() {
    findViewById<FrameLayout>(R.id.busy_view)?.let { overlayView ->
        // The fading overlay gives up its id at once, so showBusyView during the 200 ms fade-out
        // adds a new overlay instead of reusing the one about to be removed.
        overlayView.id = View.NO_ID
        (overlayView.parent as ViewGroup).also { container ->
            runOnUiThread {
                overlayView.animate().alpha(0.0f).setDuration(200).withEndAction {
                    container.removeView(overlayView)
                }.start()
            }
        }
    }
}

val Activity.displayWidthInPixels: Int
    get() {
        // getRealMetrics fills in the full display size, including areas used by system bars.
        return DisplayMetrics().also { outMetrics ->
            this.windowManager.defaultDisplay.getRealMetrics(outMetrics)
        }.widthPixels
    }

/**
 * The receiver's fully qualified class name.
 */
val Any.LOG_TAG: String
    get() = this.javaClass.name
