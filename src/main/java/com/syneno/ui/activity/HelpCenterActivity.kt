/*
 * Shows the help-center list. On creation it binds its views, starts a loading animation and asks
 * HelpCenterRepository for entries in the device's language through an inner callback. The
 * callback splits the result into shown items and hiddenItems, toggles the list and contact
 * button, rebuilds the adapter and stops the animation. Tapping "See all" moves hiddenItems into
 * items and rebinds, which also hides that link; the contact button opens FeedbackActivity and the
 * back icon finishes.
 */
package com.syneno.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.syneno.R
import com.syneno.app.Base2Activity
import com.syneno.bean.HelpCenterItem
import com.syneno.function.helpcenter.HelpCenterRepository
import com.syneno.ui.adapter.HelpCenterAdapter

import java.util.Locale

class HelpCenterActivity : Base2Activity(), View.OnClickListener {

    companion object HelpCenterLauncher {
        fun start(context: Context) {
            context.startActivity(Intent(context, HelpCenterActivity::class.java))
        }
    }

    private var seeAllView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var contactButton: AppCompatButton? = null
    private var listLayout: LinearLayout? = null
    private var loadingView: LottieAnimationView? = null
    private var adapter: HelpCenterAdapter? = null
    /**
     * Entries given to the adapter; null until the repository returns data.
     */
    private var items: MutableList<HelpCenterItem>? = null
    /**
     * Entries past maxItem held back for "See all"; null when none remain, which is how
     * bindAdapter decides to hide the link.
     */
    private var hiddenItems: MutableList<HelpCenterItem>? = null
    private val loadCallback = HelpCenterLoadCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_center)
        initViews()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvSeeAll -> {
                // Append the remaining entries and hide "See all"
                if (hiddenItems != null) {
                    items?.addAll(hiddenItems.orEmpty())
                    // Clearing this before bindAdapter makes it hide "See all", and the null check
                    // above turns a repeated tap into a no-op.
                    hiddenItems = null
                    bindAdapter()
                }
            }
            R.id.btnContact -> FeedbackActivity.launch(this@HelpCenterActivity)
            R.id.helpCenterBack -> finish()
        }
    }

    private fun initViews() {
        seeAllView = findViewById(R.id.tvSeeAll)
        recyclerView = findViewById(R.id.rvHelpCenter)
        contactButton = findViewById(R.id.btnContact)
        listLayout = findViewById(R.id.llHelpCenterList)
        loadingView = findViewById(R.id.loadingView)
        seeAllView?.setOnClickListener(this)
        contactButton?.setOnClickListener(this)
        findViewById<ImageView?>(R.id.helpCenterBack)?.setOnClickListener(this)
        // Runs last so the callback finds every view already looked up.
        loadData()
    }

    private fun loadData() {
        showLoading(true)
        val language = getDeviceLanguage()
        HelpCenterRepository.load(language, loadCallback)
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            loadingView?.visibility = View.VISIBLE
            loadingView?.playAnimation()
        } else {
            loadingView?.visibility = View.GONE
            loadingView?.cancelAnimation()
        }
    }

    /**
     * Builds a new layout manager and adapter on every call instead of updating the old one; the
     * "See all" link follows whether hiddenItems is null.
     */
    private fun bindAdapter() {
        val layoutManager = LinearLayoutManager(this@HelpCenterActivity)
        adapter = HelpCenterAdapter(this@HelpCenterActivity).also { it.setItems(items) }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
        adapter?.notifyDataSetChanged()
        if (hiddenItems == null) {
            seeAllView?.visibility = View.GONE
        } else {
            seeAllView?.visibility = View.VISIBLE
        }
    }

    private fun setListVisible(visible: Boolean) {
        if (visible) {
            listLayout?.visibility = View.VISIBLE
            contactButton?.visibility = View.VISIBLE
        } else {
            listLayout?.visibility = View.GONE
            contactButton?.visibility = View.GONE
        }
    }

    /**
     * Returns the lowercase ISO language code, e.g. "en"; from API 24 the first entry of the
     * locale list is used, earlier versions read the single configuration locale.
     */
    private fun getDeviceLanguage(): String {
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0)
        } else {
            resources.configuration.locale
        }
        return locale.language
    }

    private inner class HelpCenterLoadCallback : HelpCenterRepository.HelpCenterRepositoryCallback {
        /**
         * Example: maxItem 3 with 5 entries shows 3 and hides the last 2; maxItem 8 shows all 5
         * and hiddenItems stays null; a null or zero maxItem shows everything. A null data leaves
         * items unchanged.
         */
        override fun onResult(maxItem: Int?, data: List<HelpCenterItem>?) {
            if (data != null) {
                // Show only the first maxItem entries; the rest are kept for "See all"
                if (maxItem != null && maxItem > 0) {
                    val displayCount = if (maxItem > data.size) data.size else maxItem
                    items = data.take(displayCount).toMutableList()
                    if (maxItem < data.size) {
                        hiddenItems = data.takeLast(data.size - maxItem).toMutableList()
                    }
                } else {
                    items = data as MutableList<HelpCenterItem>
                }
            }
            // The list and contact button are hidden only when items was never set; the adapter is
            // bound and the loader stopped either way.
            if (items != null) {
                setListVisible(true)
            } else {
                setListVisible(false)
            }
            bindAdapter()
            showLoading(false)
        }
    }
}
