/*
 * Supplies the onboarding ViewPager with four pages, each inflated from its own layout when the
 * pager asks for it. instantiateItem returns the inflated view itself as the page key. That is why
 * isViewFromObject compares by equality and destroyItem removes that same view.
 */
package com.zalratia.teacher.onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.zalratia.teacher.R

class CustomPageAdapter(val context: Context) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutId = getLayoutIdForPosition(position)
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false so the view is added exactly once, by the addView call below.
        val layout = inflater.inflate(layoutId, container, false)

        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        // A count of 4 limits positions to 0–3, so the else branch below is reached only if the
        // method is called directly with another position.
        return 4
    }

    fun getLayoutIdForPosition(position: Int): Int {
        return when (position) {
            0 -> R.layout.onboarding_1_0_update_page
            1 -> R.layout.onboarding_tracker_page
            2 -> R.layout.onboarding_assessment_page
            3 -> R.layout.onboarding_raw_score_page
            else -> R.layout.onboarding_instabug_page
        }
    }
}
