/*
 * Holds one sort menu row and turns a tap anywhere on the row into a call to the bound
 * OnSortMenuClickInteraction, with the row's option and index. Taps are ignored until bindOption
 * has run, because option is still null. Each rebind replaces the option, index and listener, so a
 * recycled row reports its newest position.
 */
package com.zalratia.teacher.grader

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.SortOption

class SortOptionRowHolder(private val view: View)
    : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val optionTextView = view.findViewById<TextView>(R.id.sort_menu_row_text_view)
    private val checkImageView = view.findViewById<ImageView>(R.id.sort_menu_row_image_view)
    private var option: SortOption? = null
    private var rowListener: OnSortMenuClickInteraction? = null
    private var index: Int? = null

    init {
        view.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (option != null)
            // bindOption sets index together with option, so whenever option is non-null, index is
            // too.
            rowListener?.onSortMenuClicked(option!!, index!!)
    }

    fun bindOption(option: SortOption, index: Int, listener: OnSortMenuClickInteraction, isSelected: Boolean) {
        this.option = option
        this.rowListener = listener
        this.index = index
        optionTextView.text = option.name

        checkImageView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
    }
}
