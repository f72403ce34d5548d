/*
 * Runs a photo cutout editor: it decodes the picked image into CutoutEditView, lets the user mark
 * a region, refine it with brush and eraser tools, preview it over a chosen background, then save
 * and share it. The done and save buttons move the editor through its stages: marking, then
 * editing (with an optional native OpenCV cutout when the auto switch is on), then RESULT mode,
 * where edge points are found off the main thread and a second save press writes a PNG. Saving
 * chains createSaveTask, addToGallery, shareImage and launchThroughSession, ending in
 * ShareActivity with a shareKey that a later ShareEvent must match to close the editor. Background
 * work is bracketed by showLoading and hideLoading, and the tool bars slide in and out with 300 ms
 * translation animations.
 */
package com.syneno.function.cutout

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.android.absbase.ui.widget.RippleButton
import com.android.absbase.ui.widget.RippleTextView
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.ThreadTask
import com.android.absbase.utils.ToastUtils
import com.android.absbase.utils.thread.UiThread
import com.syneno.R
import com.syneno.app.AppApplication
import com.syneno.app.Base2Activity
import com.syneno.bean.BitmapBean
import com.syneno.bean.LocalMedia
import com.syneno.bean.ThumbnailBean
import com.syneno.billing.BillingActivity
import com.syneno.event.ShareEvent
import com.syneno.function.billing.BillingManager
import com.syneno.function.di.EditToolItems
import com.syneno.function.di.widget.EnlargeImageView
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.gallery.utils.ConfigPrefs
import com.syneno.function.gallery.utils.ItemListener
import com.syneno.function.gallery.utils.ThumbnailRepository
import com.syneno.function.gallery.utils.VaultHelper
import com.syneno.function.image.BitmapLoader
import com.syneno.function.share.ui.ShareActivity
import com.syneno.report.TextReporter
import com.syneno.session.EditSessionController
import com.syneno.stats.SaveCounter
import com.syneno.ui.view.CustomNumSeekBar
import com.syneno.ui.view.GuideVideoView
import com.syneno.ui.view.HorizontalRecyclerView
import com.syneno.ui.view.SeekBarChangeListener
import com.syneno.utils.DialogStyler
import com.syneno.utils.FileNames
import com.syneno.utils.MediaScanner
import open.cv.cutto.CutoutNative
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.opencv.android.Utils
import org.opencv.core.Mat
import java.io.File

@Suppress("DEPRECATION")
class CutoutEditActivity : Base2Activity(), View.OnClickListener, CutoutEditView.OnCutoutEditListener {

    /**
     * Built on the first showExitDialog call and reused after that; dismissed in onDestroy.
     */
    private var exitDialog: AlertDialog? = null

    /**
     * Created and started at the end of onCreate. It records events, runs the share launch in
     * launchThroughSession, and is finished in onDestroy.
     */
    private var controller: EditSessionController? = null

    /**
     * Stays null until setGuideVisible(true) inflates the ViewStub. While the guide is shown, back
     * and cancel close the guide instead of opening the exit dialog.
     */
    private var guideView: GuideVideoView? = null

    /**
     * Each view below is found lazily on first access, so none may be read before setContentView
     * runs in onCreate.
     */
    private val backButton by lazy { findViewById<ImageView>(R.id.iv_back) }

    private val brushButton by lazy { findViewById<ImageView>(R.id.iv_brush) }

    private val replaceButton by lazy { findViewById<ImageView>(R.id.iv_replace) }

    private val saveButton by lazy { findViewById<RippleTextView>(R.id.iv_save) }

    private val guideButton by lazy { findViewById<RippleTextView>(R.id.iv_guide) }

    private val seekBarLayout by lazy { findViewById<LinearLayout>(R.id.ll_seekbar) }

    private val editLayout by lazy { findViewById<RelativeLayout>(R.id.rl_edit) }

    private val menuLayout by lazy { findViewById<RelativeLayout>(R.id.rl_menu) }

    private val topLayout by lazy { findViewById<RelativeLayout>(R.id.rl_top) }

    private val menuView by lazy { findViewById<HorizontalRecyclerView>(R.id.rv_menu) }

    private val cancelButton by lazy { findViewById<RippleButton>(R.id.rb_cancel) }

    private val doneButton by lazy { findViewById<RippleButton>(R.id.rb_done) }

    private val seekBar by lazy { findViewById<CustomNumSeekBar>(R.id.seekbar) }

    private val editView by lazy { findViewById<CutoutEditView>(R.id.cutout_edit_view) }

    private val enlargeImageView by lazy { findViewById<EnlargeImageView>(R.id.imageZoom) }

    /**
     * Checked means auto brush mode. The onCreate listener and the done handler both read this
     * state.
     */
    private val switchMode by lazy { findViewById<SwitchButton>(R.id.switch_mode) }

    private val switchModeToast by lazy { findViewById<TextView>(R.id.switch_mode_toast) }

    private val loadingView by lazy { findViewById<LottieAnimationView>(R.id.animator_view) }

    /**
     * Sits over the screen together with loadingView, so taps cannot reach the editor while work
     * runs.
     */
    private val loadingCoverView by lazy { findViewById<View>(R.id.loading_cover) }

    /**
     * The tool list. onItemClick maps positions 3, 4 and 5 to brush, eraser and preview.
     */
    private val adapter by lazy { CutoutTagAdapter(this) }

    /**
     * Read from the "images" extra. A null bean closes the activity.
     */
    private var imageBean: BitmapBean? = null

    private var sourceBitmap: Bitmap? = null

    /**
     * True when the picked bean has type 1. addToGallery then stores a thumbnail record before
     * sharing.
     */
    private var isLocalImage = false

    /**
     * Set by the save task's scan callback to the bitmap it wrote, so shareImage can reuse it
     * instead of rendering again.
     */
    private var resultBitmap: Bitmap? = null

    /**
     * The shared URI followed by the current time in milliseconds. onShareContinueEvent closes the
     * editor only for an event carrying this same key.
     */
    private var shareKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cutout_edit)

        val bundle = intent.extras
        if (bundle != null)
            imageBean = bundle.getParcelable("images")
        // finish() only schedules closing, so the rest of onCreate still runs. The
        // sourceBitmap?.let below is then skipped because sourceBitmap stays null.
        if (imageBean == null) {
            finish()
        } else {
            // Either type is read from its path. Type 1 later decides whether a saved image is
            // recorded in the local thumbnail store.
            isLocalImage = imageBean != null && 1 == imageBean!!.type

            val bitmap = if (imageBean != null && imageBean!!.type == 1) {
                VaultHelper.decodeFile(imageBean!!.path)
            } else {
                VaultHelper.decodeFile(imageBean?.path)
            }
            sourceBitmap = bitmap
            if (sourceBitmap == null) {
                finish()
            }
        }

        // The view gets the image, and the activity listens for stroke, mode and origin callbacks,
        // only when decoding succeeded.
        sourceBitmap?.let {
            editView.setOriginBitmap(it)
            editView.setOnCutoutEditListener(this)
        }

        // Each toggle shows the mode label, sets editView.brushMode to "brush_mode_auto" or
        // "brush_mode_manual", and hides the label again after 1000 ms.
        switchMode.setOnCheckedChangeListener { _, isChecked ->
            switchModeToast.text = ResourceUtils.getString(if (isChecked) R.string.auto else R.string.manual)
            switchModeToast.visibility = View.VISIBLE
            editView.brushMode = if (isChecked) "brush_mode_auto" else "brush_mode_manual"
            ThreadTask.post({
                switchModeToast.visibility = View.GONE
            }, 1000, 1)
        }
        // Starts with the pen icon tinted in the main color, which matches the brush tool.
        val icon = ResourceUtils.getDrawable(R.drawable.gird_icon_pen)
        icon?.setColorFilter(ResourceUtils.getColor(R.color.main_color_tone), PorterDuff.Mode.SRC_IN)
        brushButton.setImageDrawable(icon)

        adapter.setItems(EditToolItems.instance.cutoutItems)
        // Positions 3 and 4 swap the icon, slide in the tool bars and set BRUSH or ERASER.
        // Position 5 enters PREVIEW.
        adapter.setOnItemListener(object : CutoutTagAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, lastPosition: Int) {
                when (position) {
                    3 -> {
                        val icon = ResourceUtils.getDrawable(R.drawable.gird_icon_pen)
                        icon?.setColorFilter(ResourceUtils.getColor(R.color.main_color_tone), PorterDuff.Mode.SRC_IN)
                        brushButton.setImageDrawable(icon)
                        setToolbarsVisible(true)
                        editView.applyEditMode(CutoutEditView.EditMode.BRUSH)
                    }

                    4 -> {
                        val icon = ResourceUtils.getDrawable(R.drawable.gird_icon_eraser)
                        icon?.setColorFilter(ResourceUtils.getColor(R.color.main_color_tone), PorterDuff.Mode.SRC_IN)
                        brushButton.setImageDrawable(icon)

                        setToolbarsVisible(true)
                        editView.applyEditMode(CutoutEditView.EditMode.ERASER)
                    }

                    5 -> {
                        // A second tap on preview in a row (position equals lastPosition) passes
                        // the inverse of isShowingOrigin, which flips between the original and the
                        // cutout.
                        if (position == lastPosition) {
                            editView.applyEditMode(CutoutEditView.EditMode.PREVIEW, !editView.isShowingOrigin())
                        } else {
                            editView.applyEditMode(CutoutEditView.EditMode.PREVIEW)
                        }
                    }

                    else -> {
                    }
                }
                // Any tool tap, including unmapped positions, returns to editing: the switch is
                // shown, replace is hidden and save reads "apply" again.
                switchMode.visibility = View.VISIBLE
                replaceButton.visibility = View.GONE
                saveButton.text = ResourceUtils.getString(R.string.apply)
            }
        })
        menuView.setPadding(DensityUtils.dpToPx(this, 20F))
        menuView.adapter = adapter
        // Done starts as "next" because its first press only leaves the marking stage.
        doneButton.text = ResourceUtils.getString(R.string.next)
        doneButton.setTextColor(ResourceUtils.getColor(R.color.main_color_tone))
        doneButton.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        replaceButton.setOnClickListener(this)
        guideButton.setOnClickListener(this)
        // The cover swallows all touches while loading is shown
        loadingCoverView.setOnTouchListener { _, _ -> true }

        // The brush circle shows only while the thumb is dragged. Every progress change resizes
        // the brush.
        seekBar.setOnSeekBarChangeListener(object : SeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: CustomNumSeekBar?) {
                editView.setIsShowCircle(true)
            }

            override fun onStopTrackingTouch(seekBar: CustomNumSeekBar?) {
                editView.setIsShowCircle(false)
            }

            override fun onProgressChanged(seekBar: CustomNumSeekBar?, progress: Int, fromUser: Boolean) {
                editView.setBrushWidthProgress(progress)
            }
        })
        // The magnifier stays invisible until a stroke moves, and it is drawn on a hardware layer.
        enlargeImageView.visibility = View.INVISIBLE
        enlargeImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        enlargeImageView.setCutoutEditView(editView)
        saveButton.setOnClickListener(this)

        // Starts with the seek bar shown and the menu and top bars slid away.
        setToolbarsVisible(true)

        // Registers for ShareEvent. onDestroy unregisters it.
        EventBus.getDefault().register(this)

        EditSessionController().also {
            controller = it
            it.start()
        }
    }

    override fun onClick(view: View) {
        // While editing, cancel slides the tool bars back and restores the brush width and the
        // seek bar progress saved in lastProgress by done. Otherwise it asks to exit.
        if (view === cancelButton) {
            if (editView.isEditing()) {
                setToolbarsVisible(false)
                editView.resetBrushWidth()
                seekBar.progress = editView.lastProgress
                return
            }
            showExitDialog()
            return
        }

        if (view === guideButton) {
            setGuideVisible(true)
            return
        }

        // Done has two roles. Outside editing it leaves the marking stage. While editing it only
        // closes the tool bars and remembers the brush width for cancel.
        if (view === doneButton) {
            if (!editView.isEditing()) {
                // An empty path center means nothing has been marked yet, so only a tip is shown
                // and the stage does not change.
                if (editView.getPathCenter().isEmpty()) {
                    ToastUtils.show(ResourceUtils.getString(R.string.cutout_outline_tip))
                    return
                }

                if (editView.brushMode == CutoutEditView.BrushMode.AUTO) {
                    // Converts the original bitmap to a Mat and runs the native cutout with the
                    // path center. A result with zero width or height yields null, so
                    // onPostExecute leaves the edge bitmap unchanged and only hides the loading
                    // view.
                    val bgTask = object : AsyncTask<String?, Void?, Bitmap?>() {
                        override fun doInBackground(vararg params: String?): Bitmap? {
                            var resultBitmap: Bitmap? = null
                            if (editView.getOriginBitmap() != null) {
                                val originMat = Mat()
                                val resultMat = Mat()
                                Utils.bitmapToMat(editView.getOriginBitmap(), originMat)
                                val pathCenter = editView.getPathCenter()
                                CutoutNative.getInstance().cutout(originMat.nativeObjAddr, pathCenter, resultMat.nativeObjAddr)
                                if (0 != resultMat.width() && 0 != resultMat.height()) {
                                    resultBitmap = Bitmap.createBitmap(resultMat.width(), resultMat.height(), editView.getOriginBitmap()?.config)
                                    Utils.matToBitmap(resultMat, resultBitmap)
                                }
                            }

                            return resultBitmap
                        }

                        override fun onPostExecute(bitmap: Bitmap?) {
                            bitmap?.run {
                                editView.setOriginEdgeBitmap(bitmap)
                            }
                            hideLoading()
                        }
                    }
                    // The task starts, and loading shows, only when OpenCV initialization returns
                    // true. Otherwise the editor moves on without the auto result.
                    if (OpenCvInitializer.instance.initialize()) {
                        bgTask.executeOnExecutor(com.syneno.utils.AsyncTask.THREAD_POOL_EXECUTOR, null)
                        showLoading()
                    }
                }
                // Reads the switch before it is unchecked below, so the stroke mode applied to the
                // view follows the user's choice.
                editView.setAllBrushMode(if (switchMode.isChecked) "brush_mode_auto" else "brush_mode_manual")

                editView.setIsEditMode(true)
                // Position 1 becomes the selected tool, and the eraser mode set below matches it.
                menuView.setSelection(1)
                adapter.setSelectedPosition(1)
                adapter.notifyDataSetChanged()
                doneButton.setTextColor(ResourceUtils.getColor(R.color.edit_bottom_btn_done_color))
                doneButton.text = ResourceUtils.getString(R.string.done)

                switchMode.isChecked = false
                switchMode.invalidate()
                editView.applyEditMode(CutoutEditView.EditMode.ERASER)
                setToolbarsVisible(false)
                return
            }

            // Stores the current progress so a later cancel can restore this brush width.
            setToolbarsVisible(false)
            editView.lastProgress = seekBar.progress
            return
        }

        if (view === saveButton) {
            // The first save press only enters RESULT mode. The press after that saves the image.
            if (editView.editMode != CutoutEditView.EditMode.RESULT) {
                editView.applyEditMode(CutoutEditView.EditMode.RESULT)
                replaceButton.visibility = View.VISIBLE
                switchMode.visibility = View.GONE
                saveButton.text = ResourceUtils.getString(R.string.save)
                adapter.setSelectedPosition(-1)
                adapter.notifyDataSetChanged()

                // Queued with post, so the render runs after this click handler returns, with
                // RESULT mode already applied.
                editView.post {
                    // findEdgePoints gets a Mat of this render off the main thread. A non-null
                    // IntArray is passed to the view as a list, and null leaves the edge points as
                    // they were.
                    val bitmap = editView.renderResult(4)
                    val bgTask = object : AsyncTask<String?, Int?, IntArray?>() {
                        override fun doInBackground(vararg params: String?): IntArray? {
                            val bitmapMat = Mat()
                            Utils.bitmapToMat(bitmap, bitmapMat)

                            return CutoutNative.getInstance().findEdgePoints(bitmapMat.nativeObjAddr)
                        }

                        override fun onPostExecute(result: IntArray?) {
                            result?.run {
                                editView.setEdgePoints(result.toList())
                            }
                            hideLoading()
                        }
                    }
                    if (OpenCvInitializer.instance.initialize()) {
                        bgTask.executeOnExecutor(com.syneno.utils.AsyncTask.THREAD_POOL_EXECUTOR, null)
                        showLoading()
                    }
                }
            } else {
                // Disabled to block repeat taps. Only onResume enables it again, for example after
                // returning from billing or share.
                saveButton.isEnabled = false
                // Users who are not VIP go to billing. VIP users get a PNG written to the media
                // save directory.
                if (!BillingManager.isVip()) {
                    BillingActivity.start(this, "cutout-save")
                } else {
                    val saveDir = MediaScanner.getSaveDir()
                    // File name: FileNames.PREFIX, then a name from the current time, then ".png".
                    val fileName = FileNames.PREFIX + BitmapLoader.fileNameFor(System.currentTimeMillis()) + ".png"
                    createSaveTask().execute(saveDir, fileName)
                }
            }
        } else if (view === backButton) {
            showExitDialog()
        } else if (view === replaceButton) {
            GalleryActivity.launchChangeForCollage(this, "main", false, 10, 101)
        }
    }

    /**
     * Returning from billing may change the VIP state, so the crown is refreshed and save is
     * enabled again.
     */
    override fun onResume() {
        super.onResume()
        updateSaveButton()
        saveButton.isEnabled = true
    }

    /**
     * The crown shows only to users who are not VIP while in RESULT mode, which is when the next
     * save press opens billing. setBounds is needed because setCompoundDrawables draws with the
     * bounds as given.
     */
    private fun updateSaveButton() {
        if (!BillingManager.isVip()
                && editView.editMode == CutoutEditView.EditMode.RESULT) {
            val drawable = resources.getDrawable(R.drawable.icon_crown)
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            saveButton.setCompoundDrawables(drawable, null, null, null)
            saveButton.compoundDrawablePadding = DensityUtils.dpToPx(10.0f)
        } else {
            saveButton.setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Back goes through the same path as the back button, so an open guide is closed first.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * An open guide takes priority: the first back only hides it.
     */
    private fun showExitDialog() {
        if (guideView?.isShown == true) {
            setGuideVisible(false)
            return
        }
        // The dialog is shown first, then its window content is replaced with layout_alert_dialog
        // and the buttons are wired. Later calls just show it again.
        if (exitDialog == null) {
            exitDialog = AlertDialog.Builder(this).create()
            exitDialog?.show()

            val window = exitDialog?.window
            window?.setContentView(R.layout.layout_alert_dialog)
            val title = window?.findViewById<TextView>(R.id.title)
            val detail = window?.findViewById<TextView>(R.id.detail)
            val cancel = window?.findViewById<RippleButton>(R.id.btn_cancel)
            val done = window?.findViewById<RippleButton>(R.id.btn_ok)

            title?.setText(R.string.edit_exit_dialog_title)
            detail?.setText(R.string.edit_exit_dialog_message)
            cancel?.setText(R.string.edit_exit_dialog_cancel)
            cancel?.setOnClickListener { exitDialog?.dismiss() }

            done?.setText(R.string.edit_exit_dialog_save)
            // The confirm button records 8 with the controller and closes the editor.
            done?.setOnClickListener {
                controller?.record(8)
                finish()
            }

            // Back cancels the dialog, but touches outside it do not.
            exitDialog?.setCancelable(true)
            exitDialog?.setCanceledOnTouchOutside(false)

            DialogStyler.style(exitDialog)
        } else {
            exitDialog?.show()
        }
    }

    /**
     * Moves the magnifier with the finger, moves it to the far side when the finger nears it, and
     * renders the whole result again for each move at scale 1.0.
     */
    override fun onStrokeMoved(x: Float, y: Float) {
        enlargeImageView.updatePosition(x, y)
        enlargeImageView.visibility = View.VISIBLE
        updateEnlargePosition(x, y)

        val bitmap = editView.renderResult()
        enlargeImageView.showPreview(bitmap, 1.0f)
    }

    /**
     * The bitmap is rendered on the main thread when the task is built, before execute. The
     * background step only writes it. The params arrive in the order the save handler passes them:
     * directory, then file name.
     */
    private fun createSaveTask(): com.syneno.utils.AsyncTask<Any, Int, Boolean> {
        val bitmap = editView.renderResult(3)
        return object : com.syneno.utils.AsyncTask<Any, Int, Boolean>() {
            override fun doInBackground(vararg params: Any): Boolean? {
                val saveDir = params[0] as String
                val fileName = params[1] as String
                return BitmapLoader.save(
                        this@CutoutEditActivity,
                        bitmap,
                        saveDir,
                        fileName,
                        object : MediaScanner.OnScanCompletedListener {
                            // Runs after the media scan of the written file. It keeps the bitmap
                            // for shareImage and starts the gallery step with source 0.
                            override fun onScanCompleted(path: String, uri: Uri?, mediaType: Int) {
                                resultBitmap = bitmap
                                addToGallery(uri, path, 0)
                            }
                        })
            }

            override fun onPreExecute() {
                showLoading()
            }

            // result!! expects save to return a value. Success counts an edit and shows a toast.
            // Failure shows a toast and closes the editor. addToGallery may call hideLoading again
            // later, which leaves the same state.
            override fun onPostExecute(result: Boolean?) {
                hideLoading()
                TextReporter.report(result!!)
                if (result) {
                    SaveCounter.editCount++
                    Toast.makeText(applicationContext, resources.getString(R.string.image_edit_save_success),
                            Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(applicationContext, resources.getString(R.string.image_edit_save_fail),
                            Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Runs in a ThreadTask. For a local image, a thumbnail record is saved under a name generated
     * from the path, and a share starts only after the media item is added at the head of the
     * list. Other images go straight to sharing. With a null uri, nothing is shared.
     */
    private fun addToGallery(uri: Uri?, path: String, source: Int) {
        object : ThreadTask(1) {
            override fun run() {
                if (isLocalImage) {
                    val fileName = FileNames.generateName(path)
                    // A null name stops here, so the saved file is not recorded and no share
                    // starts.
                    if (fileName == null) {
                        hideLoading()
                        return
                    }
                    val bean = ThumbnailBean()
                    bean.setType(1)
                    bean.setPath(File(ThumbnailRepository.getVaultDir(), fileName).getPath())
                    bean.setSourcePath(path)
                    bean.setUri(uri)
                    bean.time = System.currentTimeMillis()
                    bean.category = source

                    val localThumbnailBean = ThumbnailRepository.toLocal(bean)
                    // When putObject returns false, nothing more runs: no list entry and no share.
                    if (ConfigPrefs.putObject(this@CutoutEditActivity, fileName, localThumbnailBean)) {
                        val localItem = LocalMedia(File(path).length(), System.currentTimeMillis(), path, "")
                        ThumbnailRepository.addHead(localItem, object : ItemListener {
                            override fun onItemAdded(item: LocalMedia) {
                                hideLoading()
                                GalleryActivity.sendRefresh(this@CutoutEditActivity)
                                uri?.run {
                                    shareImage(uri, item.path, source)
                                }
                            }

                            // A changed item is reported with the vault encryption failure
                            // message, and no share starts.
                            override fun onItemChanged(what: String, item: LocalMedia) {
                                hideLoading()
                                (R.string.album_select_secret_vault_encryption_failed).also {
                                    ToastUtils.show(getString(it))
                                }
                            }

                            override fun onReset() {}
                        })
                    }
                } else {
                    hideLoading()
                    uri?.run {
                        shareImage(uri, path, source)
                    }
                }
            }
        }.execute()
    }

    /**
     * Scans the file again, then on the UI thread copies the bitmap into the application's
     * cachedBitmap and opens ShareActivity. Inside the callback, path and uri are the scan
     * callback's arguments, which hide this method's parameters.
     */
    private fun shareImage(uri: Uri, path: String, source: Int) {
        MediaScanner.scanFile(this, File(path), true, false,
                0,
                object : MediaScanner.OnScanCompletedListener {
                    override fun onScanCompleted(path: String, uri: Uri?, mediaType: Int) {
                        UiThread.post(Runnable {
                            // Prefers the bitmap the save task wrote and renders again only when
                            // none was stored.
                            val bitmap = resultBitmap ?: editView.renderResult()
                            val instance = AppApplication.getInstance()!!
                            instance.cachedBitmap = BitmapLoader.copy(bitmap, 0, bitmap.width, bitmap.height, true)
                            // Falls back to parsing the file path when the scan gives no URI.
                            val shareUri = uri ?: Uri.parse(path)
                            val activity = this@CutoutEditActivity
                            if (shareUri != null) {
                                // The key ties the ShareEvent sent back later to this share, so
                                // onShareContinueEvent closes only the matching editor.
                                shareKey = "$shareUri${System.currentTimeMillis()}"
                                val key = shareKey ?: return@Runnable
                                launchThroughSession(object : ThreadTask(1) {
                                    override fun run() {
                                        ShareActivity.start(activity, shareUri, 1, null, key)
                                    }
                                })
                            }
                        })
                    }
                })
    }

    /**
     * With a session, the launch is recorded as 2 and submitted under "collage". Without one, the
     * task runs directly.
     */
    private fun launchThroughSession(task: ThreadTask?) {
        if (controller != null) {
            controller?.record(2)
            controller?.submit(task, "collage")
        } else {
            task?.execute()
        }
    }

    /**
     * Delivered on the main thread. TextUtils.equals treats two nulls as equal, so an event with a
     * null key also matches before any share has set shareKey.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareContinueEvent(event: ShareEvent) {
        if (TextUtils.equals(shareKey, event.key)) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 101 is the one passed by the replace button; the chosen image becomes the
        // background, read from its path through the vault's reader.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // The result arrives nested: a bundle extra named "images" that holds a parcelable
            // also named "images".
            val images = data?.getBundleExtra("images")?.getParcelable<BitmapBean>("images")
            val bitmap = if (images != null && images.type == 1) {
                VaultHelper.decodeFile(images.path)
            } else {
                VaultHelper.decodeFile(images?.path)
            }
            editView.setBgBitmap(bitmap!!)
        }
    }

    /**
     * Ends the session, closes the dialog, stops the view's animation and unregisters from the
     * event bus.
     */
    override fun onDestroy() {
        super.onDestroy()
        controller?.finish()
        exitDialog?.dismiss()
        editView.stopAnimation()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The cover also blocks touches for as long as the animation shows.
     */
    private fun showLoading() {
        loadingCoverView.visibility = View.VISIBLE
        loadingView.visibility = View.VISIBLE
        loadingView.playAnimation()
    }

    /**
     * Safe to call repeatedly: each call sets the same hidden state.
     */
    private fun hideLoading() {
        loadingView.cancelAnimation()
        loadingView.visibility = View.GONE
        loadingCoverView.visibility = View.GONE
    }

    /**
     * Each animation is posted so that heights are measured first. true slides the menu down out
     * of view by its height plus 20 dp (for example a 120 px menu at density 3 moves 120 + 60 =
     * 180 px), raises the seek bar by its height and slides the top bars up. false reverses these
     * moves and sets the seek bar to GONE when its slide ends.
     */
    private fun setToolbarsVisible(visible: Boolean) {
        if (visible) {
            menuLayout.post {
                animateTranslationYWithListener(menuLayout, 0.0f, menuLayout.height.toFloat() +
                        DensityUtils.dpToPx(20.0f), EmptyAnimationListener())
            }
            seekBarLayout.visibility = View.VISIBLE
            seekBarLayout.post {
                this.animateTranslationY(seekBarLayout, 0.0f, -seekBarLayout.height.toFloat())
                hideTopBars()
            }
            return
        }
        seekBarLayout.post {
            animateTranslationYWithListener(seekBarLayout, -seekBarLayout.height.toFloat(), 0.0f,
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            seekBarLayout.visibility = View.GONE
                        }
                    })
        }
        menuLayout.post {
            animateTranslationY(menuLayout, menuLayout.height.toFloat() + DensityUtils.dpToPx(20.0f), 0.0f)
            showTopBars()
        }
    }

    /**
     * Both bars move up by 56 dp. showTopBars moves them back to 0.
     */
    private fun hideTopBars() {
        animateTranslationY(editLayout, 0.0F, -DensityUtils.dpToPx(56.0F).toFloat())
        animateTranslationY(topLayout, 0.0F, -DensityUtils.dpToPx(56.0F).toFloat())
    }

    private fun showTopBars() {
        animateTranslationY(editLayout, -DensityUtils.dpToPx(56.0F).toFloat(), 0.0F)
        animateTranslationY(topLayout, -DensityUtils.dpToPx(56.0F).toFloat(), 0.0F)
    }

    /**
     * Animates translationY over 300 ms and reports animation events to listener.
     */
    private fun animateTranslationYWithListener(view: View, start: Float, end: Float, listener: Animator.AnimatorListener) {
        val animator = ObjectAnimator.ofFloat(view, "translationY", start, end)
        animator.duration = 300
        animator.addListener(listener)
        animator.start()
    }

    private fun animateTranslationY(view: View, start: Float, end: Float) {
        val animator = ObjectAnimator.ofFloat(view, "translationY", start, end)
        animator.duration = 300
        animator.start()
    }

    /**
     * The ViewStub is inflated only on the first request to show the guide. Hiding it keeps the
     * inflated view but pauses playback, and showing it reloads while keeping the playback
     * position.
     */
    private fun setGuideVisible(visible: Boolean) {
        if (guideView == null && visible) {
            guideView = (findViewById<ViewStub>(R.id.guide_video_view))?.inflate() as GuideVideoView
            guideView?.setCancelClickListener(View.OnClickListener { setGuideVisible(false) })
        }
        guideView?.run {
            if (visible) {
                visibility = View.VISIBLE
                reloadAndKeepPosition()
            } else {
                visibility = View.GONE
                pause()
            }
        }
    }

    /**
     * Swaps the magnifier to the other side when the finger enters the top band near it. With
     * editView 1080 px wide and the magnifier 300 px, distance is 150: x above 630 with y under
     * editView.y + 450 moves it to the start, and x under 450 with the same y moves it to the end.
     */
    private fun updateEnlargePosition(x: Float, y: Float) {
        val distance = enlargeImageView.width / 2

        if (x > editView.width - enlargeImageView.width - distance && y < editView.y + enlargeImageView.height + distance) {
            enlargeImageView.layoutParams =
                    (enlargeImageView.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                        removeRule(RelativeLayout.ALIGN_PARENT_END)
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    }
        }
        if (x < enlargeImageView.width + distance && y < editView.y + enlargeImageView.height + distance) {
            enlargeImageView.layoutParams =
                    (enlargeImageView.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                        removeRule(RelativeLayout.ALIGN_PARENT_START)
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    }
        }
    }

    /**
     * A mode change can enter or leave RESULT mode, which decides whether the crown shows.
     */
    override fun onModeChanged(mode: String) {
        updateSaveButton()
    }

    /**
     * Tells the adapter whether the original is showing so the preview tool can reflect it.
     */
    override fun onOriginToggled(showOrigin: Boolean) {
        adapter.setIsUseSelectedPic(showOrigin)
        adapter.notifyDataSetChanged()
    }

    override fun onStrokeEnded() {
        enlargeImageView.visibility = View.INVISIBLE
    }

    /**
     * A listener that does nothing, used where the animation helper needs one.
     */
    private class EmptyAnimationListener : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
        }
    }

    companion object {
        /** Opens the editor on the picked photo. */
        @JvmStatic
        fun start(context: Context, bean: BitmapBean) {
            // The bean is sent as the "images" extra that onCreate reads.
            context.startActivity(Intent(context, CutoutEditActivity::class.java).putExtra("images", bean))
        }
    }
}
