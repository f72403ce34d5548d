/*
 * Wraps an item view group and the child views found in it by fixed ids, so callers can set icon,
 * title, visibility and clicks without looking views up. The companion's create, createFromLayout
 * and createFromParent build holders from an existing group, an inflated layout or a child of a
 * parent, then fill the fields. Any field stays null when the group is null or lacks that id, and
 * the setters then do nothing. The holder is stored as the root view's tag, so code holding only
 * the view can reach it.
 */
package com.syneno.ui

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syneno.R
import com.syneno.ui.view.CircleFillProgressView

class ItemViewHolder {
    var rootView: ViewGroup? = null
        private set
    var iconView: ImageView? = null
        private set
    var titleView: TextView? = null
        private set
    private var crownView: ImageView? = null
    private var downloadView: ImageView? = null
    private var newFlagView: ImageView? = null
    private var progressBar: CircleFillProgressView? = null
    private var maskView: View? = null
    private var progressContainer: ViewGroup? = null
    private var progressText: TextView? = null

    /**
     * Free slot for caller data; separate from the root view's tag, which holds the holder itself.
     */
    var tag: Any? = null

    /**
     * An id of -1 returns null without searching; otherwise searches the root's subtree and
     * returns null when there is no root or no match.
     */
    fun <T : View> findView(id: Int): T? {
        if (id == -1) return null
        return rootView?.findViewById(id)
    }

    fun setOnClickListener(listener: View.OnClickListener) {
        rootView?.setOnClickListener(listener)
    }

    fun setVisibility(visibility: Int) {
        rootView?.visibility = visibility
    }

    fun setIconResource(imageRes: Int) {
        iconView?.setImageResource(imageRes)
    }

    fun setTitleText(resId: Int) {
        titleView?.setText(resId)
    }

    fun setTitleColor(color: Int) {
        titleView?.setTextColor(color)
    }

    fun setTitleSize(size: Float) {
        titleView?.textSize = size
    }

    /**
     * Hides with GONE, so a hidden item takes no layout space; setVisibility passes any View
     * visibility constant through.
     */
    fun setVisible(visible: Boolean) {
        rootView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object ItemViewHolderFactory {
        fun create(activity: Activity?,
                   viewGroup: ViewGroup?,
                   titleRes: Int? = null,
                   iconRes: Int? = null,
                   listener: View.OnClickListener? = null): ItemViewHolder {
            return ItemViewHolder().apply {
                rootView = viewGroup
                // Lets anyone holding only the view get back to this holder.
                rootView?.tag = this
                iconView = rootView?.findViewById(R.id.image_view)
                titleView = rootView?.findViewById(R.id.text_view)
                newFlagView = rootView?.findViewById(R.id.newflag_view)
                crownView = rootView?.findViewById(R.id.iv_crown)
                downloadView = rootView?.findViewById(R.id.download_view)
                progressBar = rootView?.findViewById(R.id.circle_progress_bar)
                progressContainer = rootView?.findViewById(R.id.circle_progress_bar_container)
                progressText = rootView?.findViewById(R.id.tv_progress)
                maskView = rootView?.findViewById(R.id.mask)

                // Without titleRes the title is set to GONE, so placeholder layout text never
                // shows; without iconRes the layout's own icon is kept.
                if (titleRes != null) {
                    titleView?.visibility = View.VISIBLE
                    setTitleText(titleRes)
                } else {
                    titleView?.visibility = View.GONE
                }
                if (iconRes != null) {
                    setIconResource(iconRes)
                }

                if (listener != null) {
                    setOnClickListener(listener)
                }
            }
        }

        /**
         * Inflates with a null parent, so root layout params from the XML are not applied; a root
         * that is not a ViewGroup becomes null and yields an empty holder. A generated id makes
         * each inflated copy distinct.
         */
        fun createFromLayout(context: Context,
                             layoutId: Int,
                             titleRes: Int? = null,
                             iconRes: Int? = null,
                             listener: View.OnClickListener? = null): ItemViewHolder {
            return create(null,
                    LayoutInflater.from(context).run {
                        (inflate(layoutId, null) as? ViewGroup).apply {
                            this?.id = View.generateViewId()
                        }
                    }, titleRes, iconRes, listener)
        }

        /**
         * A missing id or a child that is not a ViewGroup gives a holder with a null root, whose
         * setters do nothing.
         */
        fun createFromParent(parent: ViewGroup,
                             viewId: Int,
                             titleRes: Int? = null,
                             iconRes: Int? = null,
                             listener: View.OnClickListener? = null): ItemViewHolder {
            return create(null,
                    (parent.findViewById<View>(viewId) as? ViewGroup), titleRes, iconRes, listener)
        }
    }
}
