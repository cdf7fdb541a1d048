/*
 * Runs the onboarding walkthrough: a ViewPager backed by CustomPageAdapter, dot indicators bound
 * to it, and back, forward and done buttons. A page-change listener shows or hides the buttons
 * based on page position. The done button stores a completion flag in shared preferences, then
 * opens MainActivity and closes this activity.
 */
package com.zalratia.teacher.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.zalratia.teacher.R
import com.zalratia.teacher.main.MainActivity

class OnboardingActivity : AppCompatActivity() {

    /**
     * Both fields are assigned in onCreate before any listener can use them.
     */
    lateinit private var viewPager: ViewPager
    lateinit private var mPagerAdapter: PagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)


        // Instantiate a ViewPager and a PagerAdapter.
        viewPager = findViewById(R.id.onboarding_view_pager)
        mPagerAdapter = CustomPageAdapter(this)
        viewPager.adapter = mPagerAdapter

        val tabLayout = findViewById<TabLayout>(R.id.onboarding_tab_dots)
        // Passing true lets the dots repopulate if the adapter's data changes, giving one dot per
        // page.
        tabLayout.setupWithViewPager(viewPager, true)

        val backwardButton = findViewById<ImageButton>(R.id.onboarding_backward_button)
        backwardButton.setOnClickListener{
            // On page 0 this asks for index -1. ViewPager clamps out-of-range indexes, and the
            // forward button likewise clamps at the last page.
            val previousItemIndex = viewPager.currentItem - 1
            viewPager.setCurrentItem(previousItemIndex, true)
        }
        val forwardButton = findViewById<ImageButton>(R.id.onboarding_forward_button)
        forwardButton.setOnClickListener{
            val nextItemIndex = viewPager.currentItem + 1
            viewPager.setCurrentItem(nextItemIndex, true)
        }
        val doneButton = findViewById<Button>(R.id.onboarding_done_button)
        doneButton.setOnClickListener{
            val sharedPref = getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            // commit writes synchronously, so the completion flag is saved before MainActivity
            // starts.
            sharedPref?.edit()?.putBoolean(getString(R.string.onboarding_complete_key), true)?.commit()
            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
            // Finishing removes onboarding from the back stack, so Back from MainActivity does not
            // return here.
            finish()
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Empty because the interface requires it; only onPageSelected is used.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // This fires only when the page changes, so button visibility on first display comes
            // from the layout.
            override fun onPageSelected(position: Int) {
                // Position 0 shows only forward, 1–2 show both arrows, and 3 (the last of
                // CustomPageAdapter's 4 pages) shows back and done. The bound of 3 must change if
                // the page count changes.
                if (position == 0) {
                    forwardButton.visibility = View.VISIBLE
                    backwardButton.visibility = View.INVISIBLE
                    doneButton.visibility = View.INVISIBLE
                } else if (position > 0 && position < 3) {
                    forwardButton.visibility = View.VISIBLE
                    backwardButton.visibility = View.VISIBLE
                    doneButton.visibility = View.INVISIBLE
                } else {
                    forwardButton.visibility = View.INVISIBLE
                    backwardButton.visibility = View.VISIBLE
                    doneButton.visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

    }
}
