package com.zalratia.teacher.evidence

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Both fragments are created up front, or taken from the fragment manager when the activity is
 * recreated, and kept as fields. getItem hands out these same instances, so the activity can bind
 * evidence to them before the pager shows them.
 */
class EvidencePageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    val photosFragment = fm.fragments.filterIsInstance<PhotosEvidenceFragment>().firstOrNull() ?: PhotosEvidenceFragment()
    val notesFragment = fm.fragments.filterIsInstance<NotesFragment>().firstOrNull() ?: NotesFragment()

    override fun getItem(position: Int): Fragment {
        // Position 0 is Photos and position 1 is Notes. The activity's tab-index checks depend on
        // this order.
        return if(position == 0) photosFragment else notesFragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if(position == 0) "Photos" else "Notes"
    }

    override fun getCount(): Int = 2
}
