/*
 * A list of help-center titles in which tapping a row opens its detail screen.
 */
package com.syneno.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.syneno.R
import com.syneno.bean.HelpCenterItem
import com.syneno.ui.activity.HelpCenterDetailActivity

class HelpCenterAdapter constructor(val context: Context): BaseRecyclerAdapter<HelpCenterItem>() {

    override fun getItemId(position: Int): Long {
        // Uses the row position as the item id.
        return position.toLong()
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder.createViewHolder(context, parent, R.layout.item_help_center)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val helpViewHolder: ViewHolder = holder as ViewHolder
        helpViewHolder.setText(R.id.tvHelpItemTitle, mData[position]?.title)

        // The position is captured at bind time, and mData is read only when the row is tapped.
        helpViewHolder.getView<LinearLayout>(R.id.llHelpItem).setOnClickListener {
            HelpCenterDetailActivity.start(context, mData[position])
        }
    }

}
