/*
 * Shows one of three stacked panels from filter_cover_layout: default, download or progress. An
 * integer mode decides which one is visible. Setting mode stores the value and applies it at once,
 * and onFinishInflate forces the default panel when the view is inflated from XML. All three
 * panels route clicks to this view, but only a click on the default panel reaches
 * mDefaultClickListener.
 */
package com.syneno.function.edit.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.syneno.R

class FilterCoverView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0): RelativeLayout(context, attributeSet, defStyle), View.OnClickListener {

    private var contentView: View? = null
    private var defaultLayout: RelativeLayout? = null
    private var downloadLayout: RelativeLayout? = null
    private var progressLayout: RelativeLayout? = null
    private var progressBar: ProgressBar? = null

    private val modeDefault = 0
    private val modeDownload = 1
    private val modeProgress = 2

    var mDefaultClickListener: OnDefaultClickListener? = null

    var start = 10
    var second = 30

    init {
        // Passing this as the root attaches the layout to this view and returns this view, so
        // contentView is the view itself and the lookups below search its new children.
        contentView = inflate(context, R.layout.filter_cover_layout, this)
        defaultLayout = contentView?.findViewById(R.id.rl_filter_select_default)
        downloadLayout = contentView?.findViewById(R.id.rl_filter_select_download)
        progressLayout = contentView?.findViewById(R.id.rl_filter_select_progress_bar)
        progressBar = contentView?.findViewById(R.id.filter_select_progress_bar)
        progressBar?.max = 100

        // Registering all three panels makes each one clickable, so taps on the download and
        // progress panels are consumed here even though onClick ignores them.
        defaultLayout?.setOnClickListener(this)
        downloadLayout?.setOnClickListener(this)
        progressLayout?.setOnClickListener(this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        applyMode(modeDefault)
    }

    var mode: Int = modeDefault
        set(value) {
            field = value
            applyMode(value)
        }


    /**
     * Values other than the three mode constants match no branch and leave visibility unchanged;
     * for example, mode = 5 keeps whichever panel was last shown.
     */
    private fun applyMode(mode: Int) {
        if (mode == modeDefault) {
            defaultLayout?.visibility = View.VISIBLE
            downloadLayout?.visibility = View.GONE
            progressLayout?.visibility = View.GONE
        } else if (mode == modeDownload) {
            defaultLayout?.visibility = View.GONE
            downloadLayout?.visibility = View.VISIBLE
            progressLayout?.visibility = View.GONE
        } else if (mode == modeProgress) {
            defaultLayout?.visibility = View.GONE
            downloadLayout?.visibility = View.GONE
            progressLayout?.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.rl_filter_select_default -> {
                mDefaultClickListener?.onDefaultClick()
            }
        }
    }


    interface OnDefaultClickListener {
        fun onDefaultClick()
    }



}
