/*
 * A feedback form: the user picks one or more feedback types, some of which open an animated panel
 * of sub-types, writes a description, attaches up to three gallery images and submits them.
 * onCreate builds typeItems from resource arrays, then initViews wires the views. The label
 * listeners copy every selection into the isSelected flags of typeItems and their subItems, and
 * selectIndex records which parent's sub panel is open. Show and hide animations are started
 * through mHandler, picked images are appended to annexBitmaps in onActivityResult, and submit
 * sends typeItems, the text and annexBitmaps to FeedbackInfo.submit.
 */
package com.syneno.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ToastUtils
import com.syneno.R
import com.syneno.bean.BitmapBean
import com.syneno.function.image.BitmapBeanUtils
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.ui.adapter.ImageListAdapter
import com.syneno.ui.view.LabelsView
import com.syneno.utils.FeedbackInfo
import com.syneno.utils.FeedbackRequest
import com.syneno.utils.LabelItem

class FeedbackActivity : AppCompatActivity() {
    /**
     * Read in the property initializer, so it runs when the activity object is constructed, before
     * onCreate.
     */
    private val feedbackTypes: Array<String> = ResourceUtils.getTextArray(R.array.feedback_type)
    /**
     * One LabelItem per feedback type, in resource order, so an index here equals a label position
     * in labelsType; every listener below depends on that.
     */
    private val typeItems = ArrayList<LabelItem>()
    /**
     * The same list is handed to the adapter and read by SpacingDecoration, so it must only be
     * changed together with notifyDataSetChanged.
     */
    private val annexBitmaps = ArrayList<BitmapBean>()
    private var labelsTypeSub: LabelsView? = null
    private var labelsType: LabelsView? = null
    private var llFeedback: LinearLayout? = null
    private var topBack: ImageView? = null
    private var llCenter: LinearLayout? = null
    private var rvAnnex: RecyclerView? = null
    private var ivAnnex: ImageView? = null
    private var btSubmit: TextView? = null
    private var etDesc: EditText? = null
    /**
     * Position in typeItems of the parent whose sub panel is showing, or -1 when no panel is open.
     */
    private var selectIndex = -1
    private var albumAdapter: ImageListAdapter? = null
    /**
     * Both sets are replaced by a new AnimatorSet on every show or hide, so a stored reference to
     * the old set goes stale.
     */
    var mShowAnimator = AnimatorSet()
    var mHideAnimator = AnimatorSet()
    /**
     * Message 1 starts the show set and message 2 starts the hide set, so the start runs on a
     * later main-loop pass. Each animate call first removes pending messages, so only the last
     * request of a quick series runs.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> mShowAnimator.start()
                2 -> mHideAnimator.start()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        // Two parent types, matched by their text, get sub items from their own arrays. Every
        // other type has null subItems, which the click listener takes to mean it has no panel.
        for (item in feedbackTypes) {
            if (item.contentEquals(ResourceUtils.getString(R.string.feedback_type_ads_main))) {
                val subTypes = ArrayList<LabelItem>()
                for (sub in ResourceUtils.getTextArray(R.array.feedback_type_ads)) {
                    subTypes.add(LabelItem(sub, null, false))
                }
                typeItems.add(LabelItem(item, subTypes, false))
            } else if (item.contentEquals(ResourceUtils.getString(R.string.feedback_type_purchase_main))) {
                val subTypes = ArrayList<LabelItem>()
                for (sub in ResourceUtils.getTextArray(R.array.feedback_type_purchase)) {
                    subTypes.add(LabelItem(sub, null, false))
                }
                typeItems.add(LabelItem(item, subTypes, false))
            } else {
                typeItems.add(LabelItem(item, null, false))
            }
        }
        // Runs after setContentView, so the views exist, and after typeItems is filled, so
        // setLabels has data to show.
        initViews()
    }

    private fun initViews() {
        topBack = findViewById(R.id.top_back)
        labelsType = findViewById(R.id.lv_feedback_type)
        labelsTypeSub = findViewById(R.id.lv_feedback_type_sub)
        llFeedback = findViewById(R.id.ll_feedback)
        llCenter = findViewById(R.id.ll_center)
        etDesc = findViewById(R.id.et_feedback_desc)
        rvAnnex = findViewById(R.id.rv_feedback_annex)
        ivAnnex = findViewById(R.id.iv_feedback_annex)
        btSubmit = findViewById(R.id.bt_submit)
        labelsType?.run {
            setLabels(typeItems, LabelTextFunction)
            setOnLabelClickListener(object : LabelsView.OnLabelClickListener {
                // A type with no sub items hides any open panel and sets selectIndex to -1. For a
                // type with sub items, the panel shows when that type is selected or is not the
                // open one. For example, with selectIndex 2, a tap on type 2 while it is
                // unselected clears the sub labels and hides the panel instead.
                override fun onLabelClick(label: TextView, data: Any?, position: Int) {
                    labelsTypeSub?.run {
                        val subItems = typeItems[position].subItems
                        if (subItems == null) {
                            if (selectIndex != -1) {
                                animateHideSubPanel()
                            }
                            selectIndex = -1
                            return
                        }
                        if (typeItems[position].isSelected || position != selectIndex) {
                            selectIndex = position
                            labelsType?.setLabelSelect(label, true)
                            setLabels(subItems, SubLabelTextFunction)
                            // Sub labels are matched to subItems by child index, so sub-types
                            // chosen earlier for this parent show as selected again.
                            for ((index, item) in subItems.withIndex()) {
                                if (item.isSelected) {
                                    setLabelSelect(getChildAt(index) as TextView, true)
                                }
                            }
                            animateShowSubPanel()
                        } else {
                            clearAllSelect()
                            selectIndex = -1
                            animateHideSubPanel()
                        }
                    }
                }
            })
            setOnLabelSelectChangeListener(object : LabelsView.OnLabelSelectChangeListener {
                override fun onLabelSelectChange(label: TextView?, data: Any?, isSelect: Boolean, position: Int) {
                    // Keeps typeItems in step with the view; the text watcher and submit read only
                    // these flags.
                    typeItems[position].isSelected = isSelect
                }
            })
            setOnLabelSelectSizeChangeListener(object : LabelsView.OnLabelSelectSizeChangeListener<Any> {
                override fun onLabelSelectSizeChange(selectSize: Int, selectLabels: MutableList<Any>?) {
                    llFeedback?.run {
                        isFocusable = selectSize == 0
                        isFocusableInTouchMode = selectSize != 0

                        // With at least one type selected, the description box is enabled and
                        // focus moves to the container. With none, the box is disabled and focus
                        // is cleared.
                        if (selectSize > 0) {
                            isFocusable = true
                            isFocusableInTouchMode = false
                            etDesc?.isEnabled = true
                            requestFocus()
                        } else {
                            isFocusable = false
                            isFocusableInTouchMode = true
                            etDesc?.isEnabled = false
                            clearFocus()
                        }
                    }
                    btSubmit?.run {
                        // Needs a selected type and a non-empty description. If etDesc is null,
                        // the comparison is null != true, which is true, so only the type count
                        // decides.
                        isEnabled = selectSize != 0 && etDesc?.text?.isEmpty() != true
                    }
                }
            })
        }
        labelsTypeSub?.run {
            // A pivot at the top edge makes scaleY open and close the panel downward from its top.
            pivotX = width / 2F
            pivotY = 0F
            setOnLabelSelectChangeListener(object : LabelsView.OnLabelSelectChangeListener {
                override fun onLabelSelectChange(label: TextView?, data: Any?, isSelect: Boolean, position: Int) {
                    // Sub labels are only set after selectIndex points at their parent type, so
                    // this position indexes that parent's subItems. While a closed panel is still
                    // hiding, selectIndex is -1 and the tap is not kept.
                    typeItems.getOrNull(selectIndex)?.subItems?.let {
                        it[position].isSelected = isSelect
                    }
                }
            })
        }
        etDesc?.run {
            // Stays disabled until a type is selected, as enabled by the size-change listener
            // above.
            isEnabled = false
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                )
                {
                }

                override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                )
                {
                    // Enabled while text remains and a type is selected.
                    btSubmit?.isEnabled = !s.isNullOrEmpty() && typeItems.any { it.isSelected }
                }
            })
        }
        topBack?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        ivAnnex?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // At most three attachments
                    if (annexBitmaps.size >= 3) {
                        ToastUtils.show(ResourceUtils.getString(R.string.feedback_annex_max))
                    } else {
                        // Request code 0 is the one onActivityResult accepts.
                        GalleryActivity.pickImage(this@FeedbackActivity, 0)
                    }
                }
            })
        }
        rvAnnex?.run {
            // Attachments are laid out as a horizontal strip.
            val manager = LinearLayoutManager(this@FeedbackActivity)
            manager.orientation = LinearLayoutManager.HORIZONTAL
            layoutManager = manager
            albumAdapter = ImageListAdapter(this@FeedbackActivity, R.layout.item_album_selected)
            albumAdapter?.run {
                // The adapter gets annexBitmaps itself, so appending to it and notifying is enough
                // to show a new image.
                setItems(this@FeedbackActivity.annexBitmaps)
                // The gap is 20 dp, converted to pixels once and used for every item.
                val space = DensityUtils.dpToPx(20F)
                setAdapter(this)
                addItemDecoration(SpacingDecoration(space, this@FeedbackActivity))
            }
            // This listener is set inside rvAnnex's run block, so the submit button gets no click
            // handler if rvAnnex is not found.
            btSubmit?.run {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Sends the whole typeItems list with its isSelected flags, sub items
                        // included, not only the chosen entries.
                        FeedbackInfo.submit(
                            this@FeedbackActivity,
                            FeedbackRequest(typeItems, etDesc?.text.toString(), annexBitmaps)
                        )
                    }
                })
            }
        }
    }

    /**
     * Puts a left gap before every item except the first, and a right gap after the last one. For
     * example, with three images, item 0 gets no left gap, items 1 and 2 get left gaps, and item 2
     * also gets a right gap. The last position comes from the activity's annexBitmaps size, not
     * from the adapter count.
     */
    class SpacingDecoration(private val spacing: Int, private val activity: FeedbackActivity): RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position != 0) {
                outRect.left = spacing
            }
            if (position == activity.annexBitmaps.size - 1) {
                outRect.right = spacing
            }
        }
    }

    /**
     * The shown text of each top-level label is the item's name.
     */
    object LabelTextFunction : LabelsView.LabelTextProvider<LabelItem>
    {
        override fun getLabel(label: TextView?, position: Int, data: LabelItem): CharSequence
        {
            return data.name
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is the gallery pick started from the attachment button
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Only a single Uri from the result is read; it is converted to a BitmapBean and
            // appended.
            data?.data?.run {
                val bitmap = BitmapBeanUtils.fromUri(this@FeedbackActivity, this)
                annexBitmaps.add(bitmap)
                albumAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Cancels anything pending or running, then builds a fresh set. Over 300 ms the sub panel
     * scales from 0 to 1 while llCenter slides from minus the panel's measured height to 0. If the
     * panel is not measured yet, the height is 0 and llCenter does not move.
     */
    private fun animateShowSubPanel() {
        mHandler.removeCallbacksAndMessages(null)
        mHideAnimator.cancel()
        mShowAnimator.cancel()
        // a fresh set, so the animators and listener of earlier taps do not pile up and rerun
        mShowAnimator = AnimatorSet()
        val scaleY = ObjectAnimator.ofFloat(labelsTypeSub, "scaleY", 0F, 1F)
        scaleY.duration = 300
        val translationY =
            ObjectAnimator.ofFloat(
                llCenter,
                "translationY",
                -(labelsTypeSub?.measuredHeight ?: 0).toFloat(),
                0F
            )
        translationY.duration = 300
        mShowAnimator.playTogether(scaleY, translationY)
        mShowAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                // The panel becomes visible only when the animation actually starts, not when the
                // show is requested.
                labelsTypeSub?.visibility = View.VISIBLE
            }
        })
        // Starts through the handler rather than directly, so a hide requested before this message
        // runs removes it.
        mHandler.sendEmptyMessage(1)
    }

    /**
     * The reverse of the show: the panel scales from 1 to 0 while llCenter slides up by the
     * panel's measured height over 300 ms.
     */
    private fun animateHideSubPanel() {
        mHandler.removeCallbacksAndMessages(null)
        mHideAnimator.cancel()
        mShowAnimator.cancel()
        mHideAnimator = AnimatorSet()
        val scaleY = ObjectAnimator.ofFloat(labelsTypeSub, "scaleY", 1F, 0F)
        scaleY.duration = 300
        val translationY =
            ObjectAnimator.ofFloat(
                llCenter,
                "translationY",
                0F,
                -(labelsTypeSub?.measuredHeight ?: 0).toFloat()
            )
        translationY.duration = 300
        mHideAnimator.playTogether(scaleY, translationY)
        // Written when the animation starts and read when it ends, through the listener's closure.
        var startX = 0F
        var startY = 0F
        mHideAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                startX = llCenter?.x ?: 0F
                startY = llCenter?.y ?: 0F
            }


            // Hides the panel and sets llCenter's x and y back to the values recorded when the
            // hide began.
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                labelsTypeSub?.visibility = View.GONE
                llCenter?.x = startX
                llCenter?.y = startY
            }
        })
        mHandler.sendEmptyMessage(2)
    }

    /**
     * The shown text of each sub label is the sub item's name.
     */
    object SubLabelTextFunction : LabelsView.LabelTextProvider<LabelItem>
    {
        override fun getLabel(label: TextView?, position: Int, data: LabelItem): CharSequence
        {
            return data.name
        }
    }

    companion object Launcher {
        /**
         * Launch the FeedbackActivity
         * @param context Context
         */
        @JvmStatic
        fun launch(context: Context) {
            val intent = Intent(context, FeedbackActivity::class.java)
            // NEW_TASK lets a caller that is not an activity, such as an application context,
            // start this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
