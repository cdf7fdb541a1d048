/*
 * Wraps FragmentManager so each helper builds one transaction in a lambda and commits it. Add,
 * replace and remove all set the same four animations, for enter, exit, pop-enter and pop-exit.
 * Only addFragment with addToBackStack true records the transaction, so that back navigation
 * undoes it.
 */
package com.zalratia.teacher.utilities

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.zalratia.teacher.R

/**
 * The lambda must return the transaction, which the chained FragmentTransaction calls already do.
 * commit schedules the transaction rather than running it at once.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction().func().commit()
}

fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int, addToBackStack: Boolean) {
    if(addToBackStack) {
        supportFragmentManager.inTransaction {
            setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out)
            add(frameId, fragment)
            // The entry has no name, so it is undone by pressing back rather than popped by name.
            addToBackStack(null)
        }
    }
    else {
        supportFragmentManager.inTransaction {
            setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out)
            add(frameId, fragment)
        }
    }
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int) {
    supportFragmentManager.inTransaction{
        setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out)
        replace(frameId, fragment)
    }
}

fun AppCompatActivity.removeFragment(fragment: Fragment) {
    supportFragmentManager.inTransaction {
        setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out)
        remove(fragment)
    }
}

fun AppCompatActivity.getCurrentFragment() : Fragment? {
    // The last fragment added is the one on top; null while the manager holds no fragments.
    return supportFragmentManager.fragments.lastOrNull()
}
