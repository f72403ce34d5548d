/*
 * Shows one help-center entry handed over by the launcher: its title in the header and in the
 * solve question, its details text, and, when the entry's isShowSolve flag is set, a
 * solved/unsolved prompt. Tapping "unsolved" reveals the contact button, highlights that label and
 * logs an event; tapping "solved" logs an event and then shows either a toast or a forced rating
 * request, depending on PackageChecker. The contact button opens FeedbackActivity and the back
 * icon finishes.
 */
package com.syneno.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.analytics.EventTracker
import com.feedback.rate.PackageChecker
import com.syneno.R
import com.syneno.app.Base2Activity
import com.syneno.bean.HelpCenterItem
import com.syneno.ui.RateHelper
import com.android.absbase.utils.ToastUtils

class HelpCenterDetailActivity : Base2Activity(), View.OnClickListener {

    companion object HelpCenterDetailLauncher {
        fun start(context: Context, item: HelpCenterItem) {
            context.startActivity(Intent(context, HelpCenterDetailActivity::class.java).apply {
                // This key must match the one loadItem reads back with getSerializableExtra.
                putExtra("extra_item", item)
            })
        }
    }

    private var titleView: TextView? = null
    private var solveTitleView: TextView? = null
    private var detailView: TextView? = null
    private var solvedView: TextView? = null
    private var unsolvedView: TextView? = null
    private var divider: View? = null
    private var contactButton: AppCompatButton? = null
    private var item: HelpCenterItem? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_center_detail)
        initViews()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvUnsolved -> {
                contactButton?.visibility = View.VISIBLE
                // Restyles the label with the main-colour border and text tone so the choice stays
                // marked; a second tap repeats this and logs another event.
                unsolvedView?.background = ContextCompat.getDrawable(this@HelpCenterDetailActivity, R.drawable.main_color_border)
                unsolvedView?.setTextColor(ContextCompat.getColor(this@HelpCenterDetailActivity, R.color.main_color_tone))
                EventTracker.track("help_center", arrayOf("detail", "unsolve"))
            }
            R.id.btnContact -> FeedbackActivity.launch(this@HelpCenterDetailActivity)
            R.id.tvSolved -> {
                EventTracker.track("help_center", arrayOf("detail", "solved"))
                // A toast when PackageChecker's isClickYes holds for this app's package, otherwise
                // a rating request with forced set.
                if (PackageChecker.instance.isClickYes(packageName)) {
                    ToastUtils.show(R.string.solved_toast)
                } else {
                    RateHelper.RateRequest().apply { forced = true }.show(this@HelpCenterDetailActivity)
                }
            }
            R.id.helpCenterBack -> finish()
        }
    }

    private fun initViews() {
        titleView = findViewById(R.id.helpCenterTitle)
        solveTitleView = findViewById(R.id.tvSolveTitle)
        detailView = findViewById(R.id.tvDetail)
        solvedView = findViewById(R.id.tvSolved)
        unsolvedView = findViewById(R.id.tvUnsolved)
        divider = findViewById(R.id.lineDetail)
        contactButton = findViewById(R.id.btnContact)
        contactButton?.setOnClickListener(this)
        unsolvedView?.setOnClickListener(this)
        solvedView?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.helpCenterBack)?.setOnClickListener(this)
        // Runs after every view is found because loadItem writes into them.
        loadItem()
    }

    private fun loadItem() {
        val value = intent?.getSerializableExtra("extra_item")
        item = value as HelpCenterItem
        titleView?.text = item?.title
        solveTitleView?.text = item?.title
        detailView?.text = item?.details
        val shouldShow = item!!.isShowSolve
        // The four solve-prompt views are only switched on here; when the flag is false they keep
        // whatever visibility the layout gives them.
        if (shouldShow) {
            divider?.visibility = View.VISIBLE
            solveTitleView?.visibility = View.VISIBLE
            solvedView?.visibility = View.VISIBLE
            unsolvedView?.visibility = View.VISIBLE
        }
    }
}
