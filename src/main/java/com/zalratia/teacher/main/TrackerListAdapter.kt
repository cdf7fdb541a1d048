/*
 * Fills a RecyclerView with one tracker_list_row per Classroom. Each row is bound through
 * TrackerRowHolder with the same click listener, and update swaps in a new list and redraws the
 * rows.
 */
package com.zalratia.teacher.main

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.utilities.inflate

class TrackerListAdapter(private var classrooms: List<Classroom>, var teacher: Teacher, private val listener: OnTrackerRowClickInteraction) : RecyclerView.Adapter<TrackerRowHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackerRowHolder {
        val inflatedView = parent.inflate(R.layout.tracker_list_row, false)
        return TrackerRowHolder(inflatedView)
    }

    override fun getItemCount(): Int = classrooms.size

    override fun onBindViewHolder(holder: TrackerRowHolder, position: Int) {

        // position always falls within the current list because getItemCount reports
        // classrooms.size.
        val classroom = classrooms[position]
        holder.bindClassroom(classroom, listener)


    }

    /**
     * Replaces the whole list. notifyDataSetChanged rebinds every visible row without per-item
     * change animations.
     */
    fun update(updatedClassrooms: List<Classroom>)
    {
        this.classrooms = updatedClassrooms
        notifyDataSetChanged()
    }
}
