/*
 * Loads a picture into a Project on a background task, then lets the user draw motion paths,
 * arrows and anchor points and paint or erase a mask over it by touch, play the result as an
 * animation, and export it as a video or GIF. A touch is mapped from view to image coordinates and
 * dispatched on MaskEditor's current mode. Each change is written to the Project through
 * DatabaseHandler, to ShapeStore, and to HistoryController. refreshPreview then renders
 * ShapeStore's output into the ZoomImageView and the magnifier. isProjectReady blocks touch,
 * playback, saving and rendering until applyProject has run. Saving re-reads the project from the
 * database, runs ExportTask and files the result in the gallery or the vault, then opens the share
 * screen; a ShareEvent carrying the same key closes the activity.
 */
package com.syneno.function.di.ui

import android.annotation.SuppressLint
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.android.absbase.App
import com.android.absbase.helper.log.LogHelper
import com.android.absbase.ui.widget.RippleButton
import com.android.absbase.ui.widget.RippleTextView
import com.android.absbase.utils.ToastUtils
import com.android.absbase.utils.ThreadTask
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.PrefHelper
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.thread.UiThread
import com.syneno.R
import com.syneno.app.AppApplication
import com.syneno.bean.BitmapBean
import com.syneno.bean.LocalMedia
import com.syneno.bean.ThumbnailBean
import com.syneno.bean.VideoQuality
import com.syneno.event.ShareEvent
import com.syneno.function.billing.BillingManager
import com.syneno.function.di.DynamicAdapter
import com.syneno.function.di.EditToolItems
import com.syneno.function.di.ToolItem
import com.syneno.function.di.db.DatabaseHandler
import com.syneno.function.di.model.Point
import com.syneno.function.di.model.Project
import com.syneno.function.di.openglutil.ExportTask
import com.syneno.function.di.openglutil.ImageUtils
import com.syneno.function.di.render.HistoryController
import com.syneno.function.di.render.MaskEditor
import com.syneno.function.di.render.ShapeStore
import com.syneno.function.di.widget.EnlargeImageView
import com.syneno.function.di.widget.RingProgressView
import com.syneno.function.di.widget.ZoomImageView
import com.syneno.function.edit.ui.SavingVideoAnimationView
import com.syneno.function.gallery.utils.ItemListener
import com.syneno.function.gallery.utils.ThumbnailRepository
import com.syneno.function.gallery.utils.VaultHelper
import com.syneno.function.image.BitmapLoader
import com.syneno.function.share.ui.ShareActivity
import com.syneno.session.EditSessionController
import com.syneno.stats.SaveCounter
import com.syneno.ui.view.GuideVideoView
import com.syneno.ui.view.HorizontalRecyclerView
import com.syneno.utils.DialogStyler
import com.syneno.utils.FileNames
import com.syneno.utils.FontUtils
import com.syneno.utils.MediaScanner
import com.syneno.utils.SaveQualityDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.ArrayList
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt

class DynamicImageFragment : Fragment(), View.OnClickListener, DynamicEditActivity.KeyEventHandler {

    /**
     * Set at the end of onViewCreated; toggleGuideVideo looks up the guide ViewStub through it, so
     * it is null until the view has been set up.
     */
    private var rootView: View? = null
    /**
     * Built the first time showExitDialog runs and reused for later calls; onDestroyView dismisses
     * it.
     */
    private var exitDialog: AlertDialog? = null

    private lateinit var saveButton: RippleTextView
    private lateinit var guideButton: RippleTextView
    private lateinit var exitIcon: ImageView
    private lateinit var zoomImageView: ZoomImageView
    private lateinit var enlargeImageView: EnlargeImageView
    private lateinit var detailToolsIcon: ImageView
    private var guideVideoView: GuideVideoView? = null
    private lateinit var recyclerView: HorizontalRecyclerView
    private lateinit var dynamicAdapter: DynamicAdapter

    /**
     * Read from the "source_bean" argument in onCreate; its path and type drive loading and the
     * save branch.
     */
    private var sourceBean: BitmapBean? = null
    /**
     * True only when the source bean exists and its type is 1; on a finished export it sends the
     * output into the vault branch rather than the plain gallery scan.
     */
    var isVideoSource = false
        private set
    /**
     * Path of the picture to edit; LoadImageTask wraps it in a File and a file Uri before
     * decoding.
     */
    private var bitmapPath: String? = null
    /**
     * Null until applyProject accepts a loaded project; every point and mask write uses a safe
     * call, so those writes are skipped while it is null.
     */
    private var project: Project? = null
    private lateinit var dbHandler: DatabaseHandler

    private lateinit var historyController: HistoryController
    /**
     * Cleared at the start of loading and in resetToolsState, set only in applyProject; the touch
     * handler, the play and save buttons and refreshPreview all return early while it is false.
     */
    private var isProjectReady = false

    /**
     * A mutable copy of the mask layer taken on touch down in the mask modes; on release it is
     * handed to historyController.addMask as the state before the stroke.
     */
    var currentBitmap: Bitmap? = null
    private var toolsController: MaskEditor? = null
    /**
     * Last frame built by refreshPreview, background included; shareSavedImage copies it into the
     * application cache.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * First point of the motion-path stroke in progress, set on touch down and cleared on release,
     * where it is deactivated if the finger ended within 10 units of it.
     */
    var pendingPoint: Point? = null
    /**
     * Adapter position of the last tool tapped; refreshPreview passes it to
     * historyController.updateTool on every render.
     */
    private var pendingIndex = 0

    /**
     * The running export; the cancel button of the saving view calls cancel on it.
     */
    private var exportTask: ExportTask? =
        null

    /**
     * Set on touch down and cleared on up or cancel, so a move that arrives without a down is
     * consumed but changes nothing.
     */
    var isTouching = false
    /**
     * Holds the tool mode while a touched point is being dragged in the temporary modes 8 or 9,
     * and is written back to MaskEditor on release.
     */
    var savedToolMode = -1

    /**
     * Touch-down position in image coordinates, not view pixels.
     */
    var touchDownX = 0f
    var touchDownY = 0f
    /**
     * Previous touch position in image coordinates; the drag modes take each move's delta from it
     * and then overwrite it.
     */
    private var lastFocusX = 0f
    private var lastFocusY = 0f
    /**
     * The arrow or path segment being drawn; moves update its end and release saves it.
     */
    var currentPoint: Point? = null
    /**
     * Points of the current motion-path stroke; a new list is made whenever a stroke starts on
     * empty space, and the whole list goes to history on each new segment and on release.
     */
    var drawnPoints = CopyOnWriteArrayList<Point>()

    /**
     * Passed as the first argument to ShapeStore.render on every refresh.
     */
    private var showOverlay = false
    /**
     * Set when an export completes, true for quality format 1; it chooses the MIME type, the vault
     * item type and the share type.
     */
    var isGifMode = false

    /**
     * Tool list shown in the bottom RecyclerView; positions 0 to 2 are the ones applyMode maps to
     * modes.
     */
    private var dynamicItems: List<ToolItem> = ArrayList()
    /**
     * Colour ShapeStore.applyBackground puts behind the rendered frame before it is shown.
     */
    private var cropBackgroundColor = ResourceUtils.getColor(R.color.colorFundoCrop)

    /**
     * Progress view shown during export; its cancel button cancels the task and opens the exit
     * dialog.
     */
    private var savingAnimView: SavingVideoAnimationView? = null
    private lateinit var playProgressView: RingProgressView
    private lateinit var playIcon: ImageView
    /**
     * Lottie animation shown together with loadingCoverView while the picture loads and hidden
     * again when saving ends.
     */
    private lateinit var animatorView: LottieAnimationView
    private lateinit var loadingCoverView: View

    /**
     * Given a value only when the share screen is launched, so onShareContinueEvent must check
     * isInitialized before reading it.
     */
    private lateinit var jumpKey: String

    /**
     * Created and started in onCreate and finished in onDestroy; it records exit type 2 when
     * sharing is launched and 8 when the user leaves through the exit dialog.
     */
    private var sessionController: EditSessionController? = null

    /**
     * Reads the source bean, starts the session and registers with EventBus; onDestroy undoes the
     * last two, so the two methods must stay paired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kotlin's assert only checks when JVM assertions are enabled, so a missing argument
        // bundle usually passes here and leaves sourceBean null through the safe calls below.
        assert(arguments != null)
        sourceBean = arguments?.getParcelable("source_bean")
        isVideoSource = sourceBean != null && sourceBean?.type == 1
        bitmapPath = sourceBean?.path
        dynamicItems = EditToolItems.instance.editItems
        sessionController = EditSessionController()
        sessionController?.start()
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_dynamic_image, container, false)
    }

    /**
     * Binds the views, hands MaskEditor its panel views, installs the click, scale and touch
     * listeners and finally starts LoadImageTask; the touch and play paths stay inert until that
     * task applies a project.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        exitIcon = view.findViewById(R.id.exit)
        saveButton = view.findViewById(R.id.save)
        guideButton = view.findViewById(R.id.guide)
        FontUtils.applyTitleFont(saveButton)
        FontUtils.applyTitleFont(guideButton)
        zoomImageView = view.findViewById(R.id.iv_source_image)
        enlargeImageView = view.findViewById(R.id.imageZoom)
        // The magnifier stays hidden until a touch in a mask, anchor or drag mode shows it, uses a
        // hardware layer, and is told which view it magnifies.
        enlargeImageView.visibility = View.INVISIBLE
        enlargeImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        enlargeImageView.setCutoutEditView(zoomImageView)
        recyclerView = view.findViewById(R.id.dynamic_recycler_view)
        detailToolsIcon = view.findViewById(R.id.imageDetailTools)
        detailToolsIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        detailToolsIcon.visibility = View.VISIBLE
        playProgressView = view.findViewById(R.id.play_animate)
        playIcon = view.findViewById(R.id.iv_play)
        animatorView = view.findViewById(R.id.animator_view)
        loadingCoverView = view.findViewById(R.id.loading_cover)
        savingAnimView = view.findViewById(R.id.saving_video_anim_view)
        playIcon.setBackgroundResource(R.drawable.icon_play)

        saveButton.setOnClickListener(this)
        guideButton.setOnClickListener(this)
        exitIcon.setOnClickListener(this)
        playProgressView.setOnClickListener(this)
        playIcon.setOnClickListener(this)
        // The play ring starts empty, and the crown on the save button reflects the billing state
        // at view creation.
        playProgressView.currentProgress = 0
        updateCrownIcon()
        // Both are shared instances; forcing MODE_MOTION_PATH here means each new view starts in
        // path drawing, whatever mode MaskEditor held before.
        historyController = HistoryController.getInstance()
        toolsController = MaskEditor.getInstance()
        toolsController?.mode = MODE_MOTION_PATH
        // The detail-tools icon opens MaskEditor's panel of the arrow, mask and zoom tools.
        toolsController?.let { tools ->
            tools.activity = requireActivity()
            tools.listener = toolListener
            tools.fab = view.findViewById(R.id.btDelete)
            tools.seekBar = view.findViewById(R.id.seekBar)
            tools.sliderLayout = view.findViewById(R.id.sliderLayout)
            tools.buttonsLayout = view.findViewById(R.id.buttonsLayout)
            // MaskEditor itself handles clicks on its panel buttons and reports the chosen tool
            // back through toolListener.
            for (id in intArrayOf(R.id.btDelete, R.id.btMovSequence, R.id.btMovimento, R.id.btMask, R.id.btApagarMascara, R.id.btZoom)) {
                view.findViewById<View>(id).setOnClickListener(tools)
            }
            detailToolsIcon.setOnClickListener {
                tools.buttonsLayout.visibility = if (tools.buttonsLayout.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
            }
        }
        dbHandler = DatabaseHandler.getInstance(context)
        // context!! throws if the fragment has lost its host; onViewCreated normally runs while
        // attached.
        dynamicAdapter = DynamicAdapter(context!!)
        dynamicAdapter.setItems(dynamicItems)
        recyclerView.setPadding(DensityUtils.dpToPx(context, 20.0f))
        recyclerView.adapter = dynamicAdapter
        // The position is stored before applyMode so that the refresh inside applyMode already
        // reports the new tool to historyController; taps beyond position 2 store the index but
        // change no mode.
        dynamicAdapter.setOnItemClickListener(object : DynamicAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                pendingIndex = position
                applyMode(position)
            }
        })
        savingAnimView?.setCancelClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // the export goes on in the background, but its result is no longer saved
                exportTask?.cancel()
                showExitDialog()
                dismissSaving()
            }
        })
        // refreshPreview passes zoomScale to ShapeStore.render and to the overlay, so the frame is
        // rebuilt at each step of a pinch.
        zoomImageView.setScaleListener(object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
                refreshPreview()
                return super.onScale(scaleGestureDetector)
            }
        })
        // Central dispatcher for drawing. Returning false while no project is ready or while
        // ShapeStore plays leaves the event to ZoomImageView's own handling; otherwise each down,
        // move and up is handled by mode and consumed.
        zoomImageView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // Falls back to the shared MaskEditor if the field is null, so tools is never null
                // below.
                val tools = this@DynamicImageFragment.toolsController ?: MaskEditor.getInstance()
                if (this@DynamicImageFragment.isProjectReady) {
                    // Edits are refused during playback because the displayed frames then come
                    // from ShapeStore's frame listener.
                    if (ShapeStore.isPlaying()) {
                        return false
                    }
                    // Map the touch position into image coordinates
                    val index = event.actionIndex
                    val coords = floatArrayOf(event.getX(index), event.getY(index))
                    // The image matrix maps image to view, so its inverse takes a touch back to
                    // image coordinates, and the view's scroll offset is then added. With a matrix
                    // that scales by 2 and translates by (100, 50) and no scroll, a touch at (300,
                    // 250) maps to ((300 - 100) / 2, (250 - 50) / 2) = (100, 100).
                    val inverseMatrix = Matrix()
                    val imageMatrix = this@DynamicImageFragment.zoomImageView.imageMatrix
                    // Matrix.invert leaves inverseMatrix unchanged when the matrix cannot be
                    // inverted, and a null imageMatrix skips the call; either way the identity
                    // stays and view coordinates pass through unmapped.
                    imageMatrix?.invert(inverseMatrix)
                    inverseMatrix.postTranslate(
                        this@DynamicImageFragment.zoomImageView.scrollX.toFloat(),
                        this@DynamicImageFragment.zoomImageView.scrollY.toFloat()
                    )
                    inverseMatrix.mapPoints(coords)
                    val touchX = coords[0]
                    val touchY = coords[1]
                    // Built for every event at the mapped finger position; the hit tests, the
                    // anchor preview and the release checks use it.
                    val newPoint = Point(touchX, touchY, true)
                    when (event.action) {
                        // Records where the stroke began and seeds lastFocusX/Y, so the first drag
                        // delta is measured from the down position.
                        MotionEvent.ACTION_DOWN -> {
                            this@DynamicImageFragment.isTouching = true
                            this@DynamicImageFragment.touchDownX = touchX
                            this@DynamicImageFragment.touchDownY = touchY
                            this@DynamicImageFragment.lastFocusX = this@DynamicImageFragment.touchDownX
                            this@DynamicImageFragment.lastFocusY = this@DynamicImageFragment.touchDownY
                            this@DynamicImageFragment.currentPoint = Point(
                                this@DynamicImageFragment.touchDownX,
                                this@DynamicImageFragment.touchDownY,
                                true
                            )
                            val toolMode = tools.getMode()
                            when (toolMode) {
                                // An arrow is created on down unless ShapeStore already holds an
                                // equal point; moves drag its end and release saves it.
                                MODE_MOTION_ARROW -> {
                                    this@DynamicImageFragment.currentPoint = Point(
                                        this@DynamicImageFragment.touchDownX,
                                        this@DynamicImageFragment.touchDownY,
                                        false
                                    )
                                    if (!ShapeStore.contains(this@DynamicImageFragment.currentPoint)) {
                                        this@DynamicImageFragment.project?.addPoint(this@DynamicImageFragment.dbHandler, this@DynamicImageFragment.currentPoint)
                                        ShapeStore.addPoint(this@DynamicImageFragment.currentPoint)
                                    }
                                }
                                // The hit-test tolerance is 1 / zoomScale, for example 0.5 at zoom
                                // 2, so it shrinks in image units as the user zooms in.
                                MODE_ANCHOR -> {
                                    val snapshot = tools.findPointFiltered(
                                        this@DynamicImageFragment.currentPoint,
                                        newPoint,
                                        1.0f / this@DynamicImageFragment.zoomImageView.zoomScale,
                                        true
                                    )
                                    this@DynamicImageFragment.setFocusXY(event.x, event.y)
                                    this@DynamicImageFragment.refreshPreview()
                                    this@DynamicImageFragment.enlargeImageView.updatePosition(touchX, touchY)
                                    this@DynamicImageFragment.enlargeImageView.visibility = View.VISIBLE
                                    // A miss only previews the anchor as ShapeStore's active
                                    // point; the point is added to the project on release.
                                    if (snapshot == null) {
                                        ShapeStore.setActivePoint(newPoint)
                                    } else {
                                        // Touched an existing point: switch to dragging it
                                        this@DynamicImageFragment.savedToolMode = tools.mode
                                        // Mode 9 routes the following moves and the release into
                                        // the shared 8, 9 drag branches, after the hit point was
                                        // saved to history as the state before the move.
                                        tools.mode = 9
                                        this@DynamicImageFragment.historyController.savePoint(snapshot)
                                    }
                                }
                                // Mask painting begins at the down position, with the brush circle
                                // shown and the magnifier following the finger.
                                MODE_MASK_PAINT -> {
                                    this@DynamicImageFragment.setFocusXY(event.x, event.y)
                                    tools.setShowCircle(true)
                                    val mask = MaskEditor.getLayerBitmap()
                                    // The copy must be taken before getKeepMask changes the layer;
                                    // taken afterwards it would already hold the first dab, and
                                    // undo would not restore the old mask.
                                    this@DynamicImageFragment.currentBitmap = mask?.copy(Bitmap.Config.ARGB_8888, true)
                                    tools.getKeepMask(
                                        this@DynamicImageFragment.touchDownX,
                                        this@DynamicImageFragment.touchDownY,
                                        this@DynamicImageFragment.zoomImageView.zoomScale
                                    )
                                    this@DynamicImageFragment.refreshPreview()
                                    this@DynamicImageFragment.enlargeImageView.updatePosition(touchX, touchY)
                                    this@DynamicImageFragment.enlargeImageView.visibility = View.VISIBLE
                                }
                                // Only clears any old selection; the point to delete is looked up
                                // on release.
                                MODE_DELETE -> {
                                    tools.clearSelection()
                                }
                                // On a miss a new stroke begins: a fresh drawnPoints list holding
                                // the first point, which is also stored in the project, ShapeStore
                                // and history. On a hit the touched point is dragged instead.
                                MODE_MOTION_PATH -> {
                                    this@DynamicImageFragment.currentPoint = Point(
                                        this@DynamicImageFragment.touchDownX,
                                        this@DynamicImageFragment.touchDownY,
                                        false
                                    )
                                    val snapshot = tools.findPointFiltered(
                                        this@DynamicImageFragment.currentPoint,
                                        newPoint,
                                        1.0f / this@DynamicImageFragment.zoomImageView.zoomScale,
                                        false
                                    )
                                    if (snapshot == null) {
                                        // If ShapeStore already holds an equal point nothing is
                                        // added, but pendingPoint is still set so the release
                                        // check works.
                                        if (!ShapeStore.contains(this@DynamicImageFragment.currentPoint)) {
                                            this@DynamicImageFragment.project?.addPoint(this@DynamicImageFragment.dbHandler, this@DynamicImageFragment.currentPoint)
                                            ShapeStore.addPoint(this@DynamicImageFragment.currentPoint)
                                            this@DynamicImageFragment.drawnPoints =
                                                CopyOnWriteArrayList()
                                            this@DynamicImageFragment.drawnPoints.add(
                                                this@DynamicImageFragment.currentPoint
                                            )
                                            this@DynamicImageFragment.historyController.addPoints(this@DynamicImageFragment.drawnPoints, true)
                                        }
                                        this@DynamicImageFragment.pendingPoint = this@DynamicImageFragment.currentPoint
                                    } else {
                                        // Touched an existing point: switch to dragging it
                                        this@DynamicImageFragment.savedToolMode = tools.mode
                                        // Mode 8 is the drag state for path points, just as 9 is
                                        // for anchors; the release branch writes back
                                        // savedToolMode.
                                        tools.mode = 8
                                        this@DynamicImageFragment.historyController.savePoint(snapshot)
                                    }
                                }
                                // Mirrors mask painting with getEraseMask; the layer copy again
                                // comes first so history keeps the mask from before the stroke.
                                MODE_MASK_ERASE -> {
                                    this@DynamicImageFragment.setFocusXY(event.x, event.y)
                                    tools.setShowCircle(true)
                                    val mask = MaskEditor.getLayerBitmap()
                                    this@DynamicImageFragment.currentBitmap = mask?.copy(Bitmap.Config.ARGB_8888, true)
                                    tools.getEraseMask(
                                        this@DynamicImageFragment.touchDownX,
                                        this@DynamicImageFragment.touchDownY,
                                        this@DynamicImageFragment.zoomImageView.zoomScale
                                    )
                                    this@DynamicImageFragment.refreshPreview()
                                    this@DynamicImageFragment.enlargeImageView.updatePosition(touchX, touchY)
                                    this@DynamicImageFragment.enlargeImageView.visibility = View.VISIBLE
                                }
                                else -> {}
                            }
                            // Runs for every mode, including arrow, delete and the drag states,
                            // which do not render in their own branch.
                            this@DynamicImageFragment.refreshPreview()
                            return true
                        }
                        // A move is acted on only after this handler has seen a down for the same
                        // gesture.
                        MotionEvent.ACTION_MOVE -> {
                            if (!this@DynamicImageFragment.isTouching) {
                                return true
                            }
                            val toolMode = tools.getMode()
                            when (toolMode) {
                                // The arrow's end follows the finger; it is written to the
                                // database only on release.
                                MODE_MOTION_ARROW -> {
                                    this@DynamicImageFragment.currentPoint?.setEnd(touchX, touchY)
                                }
                                // The preview anchor follows the finger and the magnifier moves
                                // with it; nothing is stored until release.
                                MODE_ANCHOR -> {
                                    this@DynamicImageFragment.setFocusXY(event.x, event.y)
                                    this@DynamicImageFragment.refreshPreview()
                                    this@DynamicImageFragment.enlargeImageView.updatePosition(touchX, touchY)
                                    ShapeStore.setActivePoint(newPoint)
                                }
                                MODE_MASK_PAINT -> {
                                    this@DynamicImageFragment.setFocusXY(event.x, event.y)
                                    tools.getKeepMask(touchX, touchY, this@DynamicImageFragment.zoomImageView.zoomScale)
                                    this@DynamicImageFragment.refreshPreview()
                                    this@DynamicImageFragment.enlargeImageView.updatePosition(touchX, touchY)
                                }
                                MODE_MOTION_PATH -> {
                                    this@DynamicImageFragment.currentPoint?.setEnd(
                                        touchX,
                                        touchY
                                    )
                                    // Start a new segment once the finger has moved far enough
                                    if ((this@DynamicImageFragment.currentPoint?.distance(newPoint) ?: 0.0) >= tools.getBrushSize() / this@DynamicImageFragment.zoomImageView.zoomScale) {
                                        // The finished segment's end is saved, then a new segment
                                        // starts at the finger and is added to the project,
                                        // ShapeStore, the stroke list and history, with the whole
                                        // list passed on each time.
                                        this@DynamicImageFragment.project?.updatePoint(this@DynamicImageFragment.dbHandler, this@DynamicImageFragment.currentPoint)
                                        this@DynamicImageFragment.currentPoint = Point(touchX, touchY, false)
                                        this@DynamicImageFragment.project?.addPoint(this@DynamicImageFragment.dbHandler, this@DynamicImageFragment.currentPoint)
                                        ShapeStore.addPoint(this@DynamicImageFragment.currentPoint)
                                        this@DynamicImageFragment.drawnPoints.add(this@DynamicImageFragment.currentPoint)
                                        this@DynamicImageFragment.historyController.addPoints(this@DynamicImageFragment.drawnPoints, true)
                                    }
                                }
                                MODE_MASK_ERASE -> {
                                    this@DynamicImageFragment.setFocusXY(event.x, event.y)
                                    tools.getEraseMask(touchX, touchY, this@DynamicImageFragment.zoomImageView.zoomScale)
                                    this@DynamicImageFragment.refreshPreview()
                                    this@DynamicImageFragment.enlargeImageView.updatePosition(touchX, touchY)
                                }
                                // Drag states: the move since the last event is applied to the
                                // selected points and lastFocusX/Y then advance, so each event
                                // moves by its own increment only. From (100, 100) to (104, 97)
                                // the points move by (4, -3).
                                8, 9 -> {
                                    val deltaX = touchX - this@DynamicImageFragment.lastFocusX
                                    val deltaY = touchY - this@DynamicImageFragment.lastFocusY
                                    this@DynamicImageFragment.setFocusXY(event.x, event.y)
                                    this@DynamicImageFragment.refreshPreview()
                                    this@DynamicImageFragment.enlargeImageView.updatePosition(touchX, touchY)
                                    ShapeStore.moveSelected(deltaX, deltaY)
                                    this@DynamicImageFragment.lastFocusX = touchX
                                    this@DynamicImageFragment.lastFocusY = touchY
                                }
                            }
                            this@DynamicImageFragment.refreshPreview()
                            return true
                        }
                        // Cancel is treated like a lift, so an interrupted gesture still closes
                        // its stroke, hides the magnifier and ends isTouching.
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            this@DynamicImageFragment.isTouching = false
                            this@DynamicImageFragment.enlargeImageView.visibility = View.INVISIBLE
                            val toolMode = tools.getMode()
                            when (toolMode) {
                                // The arrow's final end is written to the database and recorded in
                                // history.
                                MODE_MOTION_ARROW -> {
                                    this@DynamicImageFragment.currentPoint?.setEnd(touchX, touchY)
                                    this@DynamicImageFragment.project?.updatePoint(this@DynamicImageFragment.dbHandler, this@DynamicImageFragment.currentPoint)
                                    this@DynamicImageFragment.historyController.addPoint(this@DynamicImageFragment.currentPoint, true)
                                }
                                // Reached only when down missed every point, since a hit switched
                                // the mode to 9; the anchor is added at the release position and
                                // the preview point is cleared.
                                MODE_ANCHOR -> {
                                    this@DynamicImageFragment.project?.addPoint(
                                        this@DynamicImageFragment.dbHandler,
                                        newPoint
                                    )
                                    ShapeStore.addPoint(newPoint)
                                    this@DynamicImageFragment.historyController.addPoint(newPoint, true)
                                    ShapeStore.setActivePoint(null)
                                }
                                // The painted layer is stored in the project, scaled up by
                                // updateProjectMask, and history receives the before and after
                                // masks.
                                MODE_MASK_PAINT -> {
                                    tools.setShowCircle(false)
                                    val mask = MaskEditor.getLayerBitmap()
                                    this@DynamicImageFragment.updateProjectMask(mask)
                                    this@DynamicImageFragment.historyController.addMask(this@DynamicImageFragment.currentBitmap, mask, true)
                                }
                                // The hit test uses the release position with the tolerance used
                                // on down; a hit is saved to history first, then MaskEditor's
                                // selection state is reset and the selected points are deleted.
                                MODE_DELETE -> {
                                    val snapshot = tools.findPoint(
                                        this@DynamicImageFragment.currentPoint,
                                        newPoint,
                                        1.0f / this@DynamicImageFragment.zoomImageView.zoomScale
                                    )
                                    if (snapshot != null) {
                                        this@DynamicImageFragment.historyController.savePoint(snapshot)
                                    }
                                    tools.resetSelecting()
                                    this@DynamicImageFragment.deleteSelectedPoints()
                                }
                                // A release within 10 image units of the stroke's first point
                                // counts as a tap, and that point is made inactive. Down at (50,
                                // 50) and up at (56, 58) gives a distance of exactly 10, which
                                // qualifies.
                                MODE_MOTION_PATH -> {
                                    val lastPoint = this@DynamicImageFragment.pendingPoint
                                    if (lastPoint != null) {
                                        if ((this@DynamicImageFragment.pendingPoint?.distance(newPoint) ?: 0.0) <= 10.0f) {
                                            lastPoint.setActive(false)
                                            this@DynamicImageFragment.project?.updatePoint(this@DynamicImageFragment.dbHandler, lastPoint)
                                        }
                                    }
                                    this@DynamicImageFragment.pendingPoint = null
                                    // Step back through the drawn points while the last one still ends at the release position
                                    var offset = 1
                                    // The index walks back from the end of drawnPoints: with three
                                    // points it tries 2, 1 and 0, and reaching -1 ends the loop
                                    // even if the end still matches.
                                    while (this@DynamicImageFragment.currentPoint?.getEndX() == touchX &&
                                        this@DynamicImageFragment.currentPoint?.getEndY() == touchY) {
                                        val pointIndex = this@DynamicImageFragment.drawnPoints.size - offset
                                        offset++
                                        if (pointIndex < 0) {
                                            break
                                        }
                                        this@DynamicImageFragment.currentPoint?.setEndX(this@DynamicImageFragment.drawnPoints[pointIndex]?.getEndX() ?: 0.0f)
                                        this@DynamicImageFragment.currentPoint?.setEndY(this@DynamicImageFragment.drawnPoints[pointIndex]?.getEndY() ?: 0.0f)
                                    }
                                    // The segment's end is set to the release position and saved,
                                    // whatever the loop above left in it.
                                    this@DynamicImageFragment.currentPoint?.setEnd(touchX, touchY)
                                    this@DynamicImageFragment.project?.updatePoint(
                                        this@DynamicImageFragment.dbHandler,
                                        this@DynamicImageFragment.currentPoint
                                    )
                                    // The stroke is recorded with the extra flag and commit closes
                                    // it as one history step.
                                    this@DynamicImageFragment.historyController.addPoints(this@DynamicImageFragment.drawnPoints, true, true)
                                    this@DynamicImageFragment.historyController.commit()
                                }
                                // The mask is stored only when the layer exists; history receives
                                // the before and after masks with false as the flag, where
                                // painting passes true.
                                MODE_MASK_ERASE -> {
                                    tools.setShowCircle(false)
                                    val mask = MaskEditor.getLayerBitmap()
                                    mask?.let { this@DynamicImageFragment.updateProjectMask(it) }
                                    this@DynamicImageFragment.historyController.addMask(
                                        this@DynamicImageFragment.currentBitmap,
                                        mask,
                                        false
                                    )
                                }
                                // Moved points are saved through the project, the mode from before
                                // the drag is restored, and the drag is committed as one history
                                // step.
                                8, 9 -> {
                                    ShapeStore.saveMoved(this@DynamicImageFragment.dbHandler, this@DynamicImageFragment.project)
                                    tools.mode = this@DynamicImageFragment.savedToolMode
                                    this@DynamicImageFragment.historyController.commit()
                                }
                            }
                            this@DynamicImageFragment.refreshPreview()
                            return true
                        }
                        else -> return false
                    }
                }
                // While no project is ready the touch is left to ZoomImageView.
                return false
            }
        })
        // ZoomImageView's own zoom is on only in zoom mode, so it cannot take over the gestures of
        // the drawing modes.
        if (toolsController?.getMode() == MODE_ZOOM) {
            zoomImageView.setZoomAtivado(true)
        } else {
            zoomImageView.setZoomAtivado(false)
        }
        // History is cleared before the load starts; the loaded project is applied later in
        // LoadImageTask.onPostExecute on the main thread.
        historyController.clear()
        LoadImageTask().execute()
        rootView = view
    }

    /**
     * Maps the adapter positions 0, 1 and 2 to path drawing, anchors and deletion. Each first
     * stops playback, clears the selection and turns view zoom off, then redraws; other positions
     * do nothing.
     */
    private fun applyMode(mode: Int) {
        when (mode) {
            0 -> {
                stopPlaybackAndResetIcon()
                playProgressView.stopAnimation()
                toolsController?.clearSelection()
                ShapeStore.stopAnimation()
                toolsController?.mode = MODE_MOTION_PATH
                zoomImageView.setZoomAtivado(false)
                refreshPreview()
            }
            1 -> {
                stopPlaybackAndResetIcon()
                playProgressView.stopAnimation()
                toolsController?.clearSelection()
                ShapeStore.stopAnimation()
                toolsController?.mode = MODE_ANCHOR
                zoomImageView.setZoomAtivado(false)
                refreshPreview()
            }
            2 -> {
                stopPlaybackAndResetIcon()
                playProgressView.stopAnimation()
                toolsController?.clearSelection()
                ShapeStore.stopAnimation()
                toolsController?.mode = MODE_DELETE
                zoomImageView.setZoomAtivado(false)
                refreshPreview()
            }
        }
    }

    /** A tool picked in MaskEditor's panel (its mode already set) ends playback; the view zooms only in zoom mode. */
    private fun onPanelTool() {
        stopPlaybackAndResetIcon()
        playProgressView.stopAnimation()
        zoomImageView.setZoomAtivado(toolsController?.getMode() == MODE_ZOOM)
    }

    /**
     * MaskEditor reports its panel buttons here; most end playback through onPanelTool,
     * deleteSelection deletes the selected points, and prepareSequence and startMaskEdit do
     * nothing.
     */
    private val toolListener = object : MaskEditor.EditListener {
        override fun clearMask() = onPanelTool()
        override fun startMove() = onPanelTool()
        override fun startSelect() = onPanelTool()
        override fun startStabilize() = onPanelTool()
        override fun prepareSequence() {}
        override fun startZoom() = onPanelTool()
        override fun startMaskMode() = onPanelTool()
        override fun deleteSelection() = deleteSelectedPoints()
        override fun startSequence(tamanho: Int, preview: Bitmap) = onPanelTool()
        override fun startMaskEdit(radius: Int, iconMask: Bitmap) {}
    }

    /**
     * Every key the activity forwards opens the exit dialog and is reported as handled.
     */
    override fun handleKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        showExitDialog()
        return true
    }

    /**
     * Handles the header and playback buttons; save and play do nothing until a project is ready.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.exit -> {
                showExitDialog()
            }
            R.id.save -> {
                if (!this@DynamicImageFragment.isProjectReady) {
                    return
                }
                // Before saving, playback and selection are cleared and the view zoom reset, and
                // only then is the quality dialog shown.
                stopPlaybackAndResetIcon()
                playProgressView.stopAnimation()
                toolsController?.clearSelection()
                ShapeStore.stopAnimation()
                zoomImageView.resetZoom()
                showQualityDialog()
            }
            R.id.guide -> {
                stopPlaybackAndResetIcon()
                playProgressView.stopAnimation()
                toggleGuideVideo(true)
            }
            R.id.play_animate, R.id.iv_play -> {
                if (!this@DynamicImageFragment.isProjectReady) {
                    return
                }
                // The same two buttons toggle between starting and stopping; the ring is given the
                // project's duration for its progress.
                if (ShapeStore.isPlaying()) {
                    stopPlaybackAndResetIcon()
                    playProgressView.stopAnimation()
                } else {
                    startPlayback()
                    playProgressView.startAnimation(project?.getDuration())
                }
            }
        }
    }

    /**
     * The guide video lives in a ViewStub inflated on first show; a stub can inflate only once, so
     * the inflated view is kept and later only made visible or hidden.
     */
    private fun toggleGuideVideo(visible: Boolean) {
        if (guideVideoView == null && visible) {
            guideVideoView = (rootView?.findViewById<ViewStub>(R.id.guide_video_view)?.inflate() as GuideVideoView).apply {
                setCancelClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        toggleGuideVideo(false)
                    }
                })
            }
        }
        if (guideVideoView != null) {
            if (visible) {
                guideVideoView?.visibility = View.VISIBLE
                // On show the video is reloaded at its kept position; on hide it is paused as well
                // as removed from layout.
                guideVideoView?.reloadAndKeepPosition()
            } else {
                guideVideoView?.visibility = View.GONE
                guideVideoView?.pause()
            }
        }
    }

    /**
     * The crown appears only when billing is enabled and the user is not VIP; otherwise the save
     * button loses any drawable.
     */
    private fun updateCrownIcon() {
        if (!BillingManager.isEnabled() || BillingManager.isVip()) {
            saveButton.setCompoundDrawables(null, null, null, null)
            return
        }
        val drawable = resources.getDrawable(R.drawable.icon_crown)
        // setCompoundDrawables draws with the drawable's current bounds, so they are set to its
        // intrinsic size first.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        saveButton.setCompoundDrawables(drawable, null, null, null)
        saveButton.compoundDrawablePadding = DensityUtils.dpToPx(10.0f)
    }

    /**
     * Shows the loading cover and animation, builds the project off the main thread, then applies
     * it or shows a failure toast on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class LoadImageTask : AsyncTask<String, Void, Pair<Boolean, Project?>>() {
        override fun onPreExecute() {
            loadingCoverView.visibility = View.VISIBLE
            showSavingAnim()
        }

        override fun doInBackground(vararg params: String?): Pair<Boolean, Project?> {
            val path = bitmapPath
            val localFile = File(path)
            val uri = Uri.fromFile(localFile)
            return loadProjectFromUri(uri)
        }

        override fun onPostExecute(result: Pair<Boolean, Project?>) {
            // A decode failure reaches this point as success with a null project, so both cases
            // show the same toast.
            if (!result.first || result.second == null) {
                ToastUtils.show(R.string.load_image_fail)
            } else {
                applyProject(result.second!!)
            }
            loadingCoverView.visibility = View.GONE
            hideSavingAnim()
        }
    }

    /**
     * Decodes the picture in two passes: the first reads only its size, the second decodes at an
     * inSampleSize worked out from the larger side capped at BitmapLoader.MAX_SIZE. The result is
     * rotated upright, saved as a new project and inserted into the database. Any exception yields
     * (false, null).
     */
    fun loadProjectFromUri(uri: Uri): Pair<Boolean, Project?> {
        try {
            // Called from doInBackground, so readiness and history are cleared on a worker thread
            // before decoding.
            isProjectReady = false
            historyController.clear()
            var opts = BitmapFactory.Options()
            opts.inJustDecodeBounds = true
            var bitmap: Bitmap? = null
            // The first decode consumes the stream, so it is closed and the image is opened again
            // for the real decode.
            var inputStream = context?.let { VaultHelper.openImage(it, uri) }
            if (inputStream != null) {
                BitmapFactory.decodeStream(inputStream, null, opts)
            }
            inputStream?.close()
            // For a 4000×3000 picture inputSize is 4000, cut down to MAX_SIZE when that is
            // smaller; the same value is passed as both target width and height.
            var inputSize = Math.max(opts.outWidth, opts.outHeight)
            if (inputSize > BitmapLoader.MAX_SIZE) {
                inputSize = BitmapLoader.MAX_SIZE
            }
            opts.inSampleSize = ImageUtils.calculateInSampleSize(opts, inputSize, inputSize)
            opts.inJustDecodeBounds = false
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888
            opts.inDither = false
            opts.inScaled = false

            inputStream = context?.let { VaultHelper.openImage(it, uri) }
            bitmap = if (inputStream != null) BitmapFactory.decodeStream(inputStream, null, opts) else null

            // A random suffix from 0 to 999999 follows the localized project name.
            val projectName = "${resources.getString(R.string.project_name)}_${(Math.random() * 1000000).toInt()}"
            val rotation = ImageUtils.getRotationDegrees(uri, context)
            inputStream?.close()

            // Rotation is applied after decoding so the stored bitmap and saved image are already
            // upright.
            if (rotation > 0 && bitmap != null) {
                val matrix = Matrix()
                matrix.setRotate(rotation.toFloat())
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }

            var project: Project? = null
            if (bitmap != null) {
                // The project gets a mutable copy plus the path of the image saved to storage,
                // records inputSize as its maximum size, and is inserted through dbHandler.
                project = Project(projectName, bitmap.copy(Bitmap.Config.ARGB_8888, true), ImageUtils.saveProjectImage(context, bitmap, projectName))
                project.setMaxSize(inputSize)
                project.insert(dbHandler)
            }
            return Pair(true, project)
        } catch (e: Exception) {
            LogHelper.logException(e)
            return Pair(false, null)
        }

    }

    /**
     * Resets the tools, loads the project's data when it has no source bitmap (deleting it if that
     * fails), remembers its id in preferences, marks it ready, restores the saved mask layer,
     * wires ShapeStore's frames into the view and renders.
     */
    fun applyProject(project: Project) {
        val tools = toolsController ?: MaskEditor.getInstance()
        resetToolsState()
        if (project.getSourceBitmap() == null &&
                !project.load(context, dbHandler)) {
            project.delete(dbHandler)
            return
        }
        val prefs = PrefHelper.get("com.syneno.function.PREFERENCES_KEY")
        val editor = prefs.edit()
        editor.putLong("idUltimoProjeto", project.getId())
        editor.apply()
        this.project = project
        isProjectReady = true
        if (project.lastBitmap != null) {
            // The stored mask is scaled by 1 / scale for the editing layer: at scale 2, a 1000×800
            // mask becomes 500×400. updateProjectMask applies the reverse.
            tools.setLayerBitmap(Bitmap.createScaledBitmap(project.lastBitmap!!,
                    (project.lastBitmap!!.width * (1.0f / project.getScale())).roundToInt(),
                    (project.lastBitmap!!.height * (1.0f / project.getScale())).roundToInt(), true))
        }
        ShapeStore.setProject(project)
        // Frames reach the view only while a project is ready and ShapeStore is playing; otherwise
        // refreshPreview owns the displayed bitmap.
        ShapeStore.setFrameListener(object : ShapeStore.FrameListener {
            override fun onFrame(bitmap: Bitmap) {
                if (!this@DynamicImageFragment.isProjectReady) {
                    return
                }
                if (ShapeStore.isPlaying()) {
                    this@DynamicImageFragment.zoomImageView.setImageBitmap(bitmap)
                }
            }
        })
        refreshPreview()
    }

    /**
     * Stores the editing layer in the project at full size, scaled by the project's scale, so a
     * 500×400 layer at scale 2 is saved as 1000×800. The database update is posted to a background
     * ThreadTask with no delay.
     */
    @SuppressLint("StaticFieldLeak")
    fun updateProjectMask(bitmap: Bitmap) {
        val localProject = project
        localProject?.setMaskBitmap(Bitmap.createScaledBitmap(bitmap, (bitmap.width * localProject.getScale()).roundToInt(), (bitmap.height * localProject.getScale()).roundToInt(), true))
        ThreadTask.post({
            localProject?.update(dbHandler)
        }, 0L, 3)
    }

    /**
     * The project is saved and its duration handed to ShapeStore before the animation starts; the
     * tools icon is hidden, the zoom reset and, in zoom mode, view zoom turned off for playback.
     */
    private fun startPlayback() {
        if (project == null) {
            return
        }
        detailToolsIcon.visibility = View.INVISIBLE
        zoomImageView.resetZoom()
        if (toolsController?.getMode() == MODE_ZOOM) {
            zoomImageView.setZoomAtivado(false)
        }
        project?.let {
            it.update(dbHandler)
            ShapeStore.setDuration(it.getDuration())
        }
        ShapeStore.startAnimation()
        playIcon.setBackgroundResource(R.drawable.icon_pause)
    }

    /**
     * Stops the animation, resets ShapeStore and redraws the still preview; zoom mode gets view
     * zoom back, and the play icon and tools icon are restored.
     */
    private fun stopPlaybackAndResetIcon() {
        ShapeStore.stopAnimation()
        if (toolsController?.getMode() == MODE_ZOOM) {
            zoomImageView.setZoomAtivado(true)
        }
        ShapeStore.reset(context)
        refreshPreview()
        detailToolsIcon.visibility = View.VISIBLE
        playIcon.setBackgroundResource(R.drawable.icon_play)
    }

    /**
     * Clears playback state, marks the project not ready and resets MaskEditor and the zoom;
     * applyProject calls it before accepting a new project.
     */
    private fun resetToolsState() {
        ShapeStore.reset(context)
        ShapeStore.stopAnimation()
        isProjectReady = false
        toolsController?.reset()
        zoomImageView.resetZoom()
    }

    /**
     * Renders ShapeStore at the current zoom and draws MaskEditor's overlay on top. The magnifier
     * receives the frame before the background is added, and only in mask, anchor and anchor-drag
     * mode 9. The frame with background is then shown and the current tool reported to history.
     */
    private fun refreshPreview() {
        if (!isProjectReady) {
            return
        }
        previewBitmap = ShapeStore.render(showOverlay, zoomImageView.zoomScale, historyController, (toolsController?.getMode() == MODE_ANCHOR))
        previewBitmap?.let { toolsController?.drawOverlay(it, zoomImageView.zoomScale) }
        if (toolsController?.getMode() == MODE_MASK_PAINT || toolsController?.getMode() == MODE_MASK_ERASE || toolsController?.getMode() == MODE_ANCHOR || toolsController?.getMode() == 9) {
            enlargeImageView.showPreview(previewBitmap, zoomImageView.zoomScale)
        }
        previewBitmap = ShapeStore.applyBackground(cropBackgroundColor, previewBitmap)
        zoomImageView.setImageBitmap(previewBitmap)
        zoomImageView.invalidate()
        historyController.updateTool(pendingIndex)
    }

    // Moves the magnifier to the opposite top corner when the finger comes near it
    private fun setFocusXY(x: Float, y: Float) {
        // With a 1080-pixel-wide view and a 300-pixel magnifier (half 150), a finger right of 630
        // near the top moves it to the start side, and a finger left of 450 moves it to the end
        // side. Both tests can pass on a narrow view; the second then wins.
        val magnifierHalfSize = enlargeImageView.getWidth() / 2
        if (x > zoomImageView.width - enlargeImageView.getWidth() - magnifierHalfSize &&
                y < zoomImageView.y + enlargeImageView.getHeight() + magnifierHalfSize) {
            val params = enlargeImageView.getLayoutParams() as? RelativeLayout.LayoutParams
            if (params != null) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_END)
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
            }
            enlargeImageView.setLayoutParams(params)
        }
        if (x < enlargeImageView.getWidth() + magnifierHalfSize &&
                y < zoomImageView.y + enlargeImageView.getHeight() + magnifierHalfSize) {
            val params = enlargeImageView.getLayoutParams() as? RelativeLayout.LayoutParams
            if (params != null) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_START)
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
            }
            enlargeImageView.setLayoutParams(params)
        }
    }

    /**
     * The selected points are written back through the project before ShapeStore clears its
     * selection, then recorded in history with false as the flag; view zoom is turned off and the
     * frame redrawn.
     */
    private fun deleteSelectedPoints() {
        val currentPoints = ShapeStore.getSelectedPoints()
        project?.updatePoints(dbHandler, currentPoints)
        ShapeStore.clearSelected()
        historyController.addPoints(currentPoints, false)
        toolsController?.getBrushSize()
        zoomImageView.setZoomAtivado(false)
        refreshPreview()
    }

    /**
     * Leaving the screen stops playback and the progress ring and redraws the still preview, so
     * the animation does not keep running in the background.
     */
    override fun onPause() {
        super.onPause()
        ShapeStore.stopAnimation()
        playProgressView.stopAnimation()
        stopPlaybackAndResetIcon()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Finishes the edit session and unregisters from EventBus, pairing the registration made in
     * onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (sessionController != null) {
            sessionController?.finish()
        }
        EventBus.getDefault().unregister(this)
    }

    /** The share screen opened with this editor's key closes the editor behind it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareContinueEvent(event: ShareEvent) {
        // jumpKey is lateinit and set only when sharing is launched, so reading it before then
        // would throw; a key from another editor's share is ignored.
        if (::jumpKey.isInitialized && jumpKey == event.key) {
            activity?.finish()
        }
    }

    /**
     * Asks the runtime for a garbage collection before passing the callback on.
     */
    override fun onLowMemory() {
        Runtime.getRuntime().gc()
        super.onLowMemory()
    }

    /**
     * The chosen VideoQuality decides the export level and whether the result is a GIF (format 1)
     * or a video.
     */
    private fun showQualityDialog() {
        SaveQualityDialog.show(context, null, object : SaveQualityDialog.Callback {
            override fun callback(quality: VideoQuality) {
                saveWithQuality(quality)
            }
        })
    }

    /**
     * The export works on a copy read back from the database by the current project's id, so it
     * sees what has been written through dbHandler rather than the in-memory object. Progress goes
     * to the saving view; completion files the result and opens sharing.
     */
    private fun saveWithQuality(quality: VideoQuality) {
        project?.let { currentProject ->
            val projectId = currentProject.getId()
            val handler = DatabaseHandler.getInstance(context)
            val savedProject = handler.getProject(projectId)
            savedProject.load(context, handler)
            exportTask = ExportTask(context, savedProject)
            exportTask?.setDuration(savedProject.getDuration())
            exportTask?.setQuality(quality.getLevel())
            exportTask?.setPreview(false)
            // The progress view is shown at 1 before the output file is created and the task
            // starts.
            showSavingProgress()
            val outputPath = MediaScanner.createOutputFile(context, 3, false)
            exportTask?.setListener(object : ExportTask.Listener {
                override fun onProgress(progress: Int) {
                    savingAnimView?.setProgress(progress)
                }

                // The finished file is copied to the gallery as image/gif or video/mp4. A video
                // source then adds the copy to the vault and shares it after the repository
                // reports it added; otherwise the copy is scanned and shared.
                override fun onComplete(resultFile: File) {
                    isGifMode = quality.getFormat() == 1
                    dismissSaving()
                    loadingCoverView.visibility = View.GONE
                    hideSavingAnim()
                    val outputFile = if (isGifMode) {
                        MediaScanner.copyToGallery(App.context, resultFile, "image/gif")
                    } else {
                        MediaScanner.copyToGallery(App.context, resultFile, "video/mp4")
                    }
                    // A content URI with a random id from 0 to 999 appended; the vault branch uses
                    // it as the item's uri and as the share uri.
                    val randomId = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            Random().nextInt(1000).toLong())
                    if (isVideoSource) {
                        val resultPath = outputFile.absolutePath
                        val filename = FileNames.generateName(resultPath)
                        // No generated name means the saving views are hidden and nothing is filed
                        // or shared.
                        if (filename == null) {
                            dismissSaving()
                            hideSavingAnim()
                            return
                        }
                        // Vault item of category 1, type 1 for a GIF and 4 otherwise, pointing
                        // into the vault directory under the generated name and keeping the
                        // exported path as its source.
                        val item = ThumbnailBean().apply {
                            setCategory(1)
                            setPath(File(ThumbnailRepository.getVaultDir(), filename).path)
                            setSourcePath(resultPath)
                            setUri(randomId)
                            setTime(System.currentTimeMillis())
                            if (this@DynamicImageFragment.isGifMode) {
                                setType(1)
                            } else {
                                setType(4)
                            }
                        }
                        val shareItem = ThumbnailRepository.toLocal(item)
                        val result = VaultHelper.addToVault(requireContext(), filename, shareItem)
                        // A failed vault add ends here without a message; the saving view was
                        // already dismissed at the start of onComplete.
                        if (!result) {
                            return
                        }
                        val resultFile2 = File(resultPath)
                        // The exported file's size and the current time describe the new head
                        // item; its callbacks either share the saved item or show the vault
                        // encryption failure.
                        ThumbnailRepository.addHead(LocalMedia(resultFile2.length(), System.currentTimeMillis(), resultPath, ""), object : ItemListener {

                            override fun onItemAdded(head: LocalMedia) {
                                dismissSaving()
                                hideSavingAnim()
                                // The save counter rises for every vault save; in the gallery
                                // branch below it rises only for videos.
                                SaveCounter.editCount++
                                ToastUtils.show(resources.getString(R.string.image_edit_save_success))
                                if (this@DynamicImageFragment.isGifMode) {
                                    this@DynamicImageFragment.shareSavedImage(randomId, head.getPath(), 1)
                                } else {
                                    this@DynamicImageFragment.shareSavedImage(randomId, head.getPath(), 4)
                                }
                            }

                            override fun onItemChanged(errorMessage: String, head: LocalMedia) {
                                dismissSaving()
                                hideSavingAnim()
                                ToastUtils.show(getString(R.string.album_select_secret_vault_encryption_failed))
                            }

                            override fun onReset() {
                            }
                        })
                    } else {
                        // Gallery branch: GIFs are scanned with media type 0 and videos with 4,
                        // and the scan callback shares the result with share type 1 or 4.
                        if (isGifMode) {
                            MediaScanner.scanFile(App.context, outputFile, true, false, 0, object : MediaScanner.OnScanCompletedListener {
                                override fun onScanCompleted(path: String, uri: Uri?, mediaType: Int) {
                                    ToastUtils.show(resources.getString(R.string.image_edit_save_success))
                                    this@DynamicImageFragment.shareSavedImage(uri, path, 1)
                                }
                            })
                        } else {
                            MediaScanner.scanFile(App.context, outputFile, true, false, 4, object : MediaScanner.OnScanCompletedListener {
                                override fun onScanCompleted(path: String, uri: Uri?, mediaType: Int) {
                                    SaveCounter.editCount++
                                    ToastUtils.show(resources.getString(R.string.image_edit_save_success))
                                    this@DynamicImageFragment.shareSavedImage(uri, path, 4)
                                }
                            })
                        }
                    }
                }

                override fun onStatus(status: Int) {}

                // A failed export hides all saving views and shows a failure toast.
                override fun onError(message: String) {
                    dismissSaving()
                    loadingCoverView.visibility = View.GONE
                    hideSavingAnim()
                    ToastUtils.show(R.string.image_edit_save_fail)
                }
            })
            // A drawable decoded as a template bitmap is passed to the task with the output path
            // and the format.
            val template = BitmapFactory.decodeResource(resources, R.drawable.index_icon_anchor, null)
            exportTask?.execute(outputPath.path, template, quality.getFormat())
        }
    }

    /**
     * Scans the saved file again, then on the UI thread caches a copy of the preview, builds the
     * jump key matched later by onShareContinueEvent, and launches the share screen with the
     * chosen share type.
     */
    private fun shareSavedImage(uri: Uri?, path: String, mediaType: Int) {
        MediaScanner.scanFile(context!!, File(path), true, false, 0, object : MediaScanner.OnScanCompletedListener {
            override fun onScanCompleted(scannedPath: String, scannedUri: Uri?, scanType: Int) {
                UiThread.post(Runnable {
                    val extras: Bundle? = null
                    val bitmap = this@DynamicImageFragment.previewBitmap
                    if (bitmap != null) {
                        // The share screen can read this copy of the last preview from the
                        // application instance.
                        val instance = AppApplication.getInstance()
                        instance?.cachedBitmap = (BitmapLoader.copy(bitmap, 0, bitmap.width, bitmap.height, true))
                    }
                    // If the scan returns no Uri, the path string is parsed as one.
                    val resultUri: Uri? = scannedUri ?: Uri.parse(scannedPath)
                    if (resultUri != null) {
                        // The current time keeps the key distinct even when the same file is
                        // shared twice.
                        this@DynamicImageFragment.jumpKey = resultUri.toString() + System.currentTimeMillis()
                    }
                    // Share type: 3 for GIF, 2 for video, 1 otherwise
                    val appType = if (this@DynamicImageFragment.isGifMode)
                        3
                    else if (mediaType == 4)
                        2
                    else
                        1
                    // The launch is skipped if the fragment has lost its context or no Uri exists.
                    if (this@DynamicImageFragment.context != null && resultUri != null) {
                        val task = object : ThreadTask(1) {
                            override fun run() {
                                ShareActivity.start(
                                        this@DynamicImageFragment.context!!, resultUri,
                                        appType, extras,
                                        this@DynamicImageFragment.jumpKey)
                            }
                        }
                        // Started through sessionController when it exists, otherwise run directly.
                        this@DynamicImageFragment.launchThroughSession(task)
                    }
                })
            }
        })
    }

    /**
     * Shows the export progress view already at 1.
     */
    private fun showSavingProgress() {
        savingAnimView?.show()
        savingAnimView?.setProgress(1)
    }

    /**
     * Stops and hides the Lottie animation started in showSavingAnim.
     */
    private fun hideSavingAnim() {
        animatorView.cancelAnimation()
        animatorView.visibility = View.GONE
    }

    private fun dismissSaving() {
        savingAnimView?.hide()
    }

    private fun showSavingAnim() {
        animatorView.visibility = View.VISIBLE
        animatorView.playAnimation()
    }

    /**
     * A launch through sessionController marks exit type 2.
     */
    private fun launchThroughSession(task: ThreadTask?) {
        // With a session the launch records exit type 2 and goes through the session under the
        // "collage" tag; without one the task simply executes.
        if (sessionController != null) {
            sessionController?.record(2)
            sessionController?.submit(task, "collage")
        } else {
            if (task != null) task.execute()
        }
    }

    /**
     * Stops playback first, then shows the dialog, building it only the first time. Its content is
     * set after show(), once the dialog's window exists, replacing the default alert layout with
     * the custom one.
     */
    private fun showExitDialog() {
        stopPlaybackAndResetIcon()
        if (exitDialog != null) {
            exitDialog?.show()
        } else {
            exitDialog = AlertDialog.Builder(requireContext()).create()
            exitDialog?.show()
            val window = exitDialog?.getWindow()
            window?.setContentView(R.layout.layout_alert_dialog)
            val title = window?.findViewById<TextView>(R.id.title)
            val detail = window?.findViewById<TextView>(R.id.detail)
            val cancel = window?.findViewById<RippleButton>(R.id.btn_cancel)
            val ok = window?.findViewById<RippleButton>(R.id.btn_ok)
            title?.setText(R.string.edit_exit_dialog_title)
            detail?.setText(R.string.edit_exit_dialog_message)
            cancel?.setText(R.string.edit_exit_dialog_cancel)
            cancel?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    exitDialog?.dismiss()
                }
            })
            ok?.setText(R.string.edit_exit_dialog_save)
            // The confirm button records exit type 8 when a session exists and finishes the
            // activity; it does not start an export.
            ok?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (sessionController != null) {
                        sessionController?.record(8)
                    }
                    activity?.finish()
                }
            })
            // Back dismisses the dialog but a touch outside it does not.
            exitDialog?.setCancelable(true)
            exitDialog?.setCanceledOnTouchOutside(false)
            DialogStyler.style(exitDialog)
        }
    }

    override fun onDestroyView() {
        // Dismissed here so the dialog does not stay attached to a window after the fragment's
        // view is gone.
        exitDialog?.dismiss()
        super.onDestroyView()
    }

    companion object {
        // Tool modes of the touch handler; 8 and 9 are the temporary point-dragging states
        private const val MODE_MOTION_ARROW = 1
        /**
         * These values must match what MaskEditor's getMode reports, since the touch handler and
         * refreshPreview compare against them directly.
         */
        private var MODE_ANCHOR = 2
        private const val MODE_MASK_PAINT = 3
        private var MODE_DELETE = 4
        private var MODE_MOTION_PATH = 5
        private const val MODE_MASK_ERASE = 6
        /**
         * Only in this mode is ZoomImageView's own zoom switched on, in onViewCreated, onPanelTool
         * and stopPlaybackAndResetIcon.
         */
        private const val MODE_ZOOM = 7
    }
}
