/*
 * Home screen that wires the app's feature buttons to the gallery, camera, collage and cutout
 * screens and handles the camera results that come back. onCreate builds the views, registers a
 * screen-status listener and the billing permission hook, and may schedule the one-time cutout
 * guide. onStart checks billing and storage access, and onResume shows a pending rate request and
 * loads OpenCV. The storage check can start a permission request whose outcome arrives through
 * onRequestPermissionsResult and the PermissionCallbacks methods. The guide video view is inflated
 * on demand and paused or resumed with screen state, and onDestroy undoes the listener, billing
 * and hook setup from onCreate.
 */
package com.syneno.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.Toast
import com.android.absbase.receiver.ScreenStatusBroadcastReceiver
import com.android.absbase.utils.PrefHelper
import com.android.absbase.utils.ThreadTask
import com.android.permissions.compat.PermissionCallbacks
import com.android.permissions.compat.PermissionsManager
import com.syneno.R
import com.syneno.app.AppConfig
import com.syneno.app.Base2Activity
import com.syneno.billing.BillingActivity
import com.syneno.function.billing.BillingManager
import com.syneno.function.camera.CameraHelper
import com.syneno.function.collage.ui.CollageActivity
import com.syneno.function.edit.ui.PlaceSignsActivity
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.image.BitmapBeanUtils
import com.syneno.function.store.StoreManager
import com.syneno.function.tutorial.TutorialManager
import com.syneno.ui.GuideMainDialog
import com.syneno.ui.ItemViewHolder
import com.syneno.stats.SaveCounter
import com.syneno.ui.RateHelper
import com.syneno.ui.view.GuideVideoView
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import java.io.File

class MainActivity : Base2Activity(), View.OnClickListener, PermissionCallbacks,
    BillingActivity.PermissionCheckListener {

    private lateinit var settingIcon: ImageView
    private lateinit var guideIcon: ImageView
    private lateinit var redDotSetting: View

    private val billingHelper = BillingManager

    /**
     * Built on first access only, so launches that never show the guide never create the dialog.
     */
    private val guideMainDialog: GuideMainDialog by lazy {
        GuideMainDialog(this, R.style.FullscreenDialog)
    }

    private fun requireGuideDialog(): GuideMainDialog = guideMainDialog


    /**
     * Null until the guide icon is first tapped, when setGuideVisible inflates it from a ViewStub;
     * every other use tolerates null.
     */
    private var guideVideoView: GuideVideoView? = null

    /**
     * Cleared in onResume right after the request is shown, so later resumes do not repeat it.
     */
    private var showRateRequest = false

    companion object {
        private val TAG = MainActivity::class.java.simpleName

        @JvmStatic
        fun start(context: Context, showRateRequest: Boolean) {
            val intent = Intent(context, MainActivity::class.java)
            // Read back in onCreate as showRateRequest, which makes onResume show the rate
            // request.
            intent.putExtra("check_rg_dkdkfs", showRateRequest)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        showRateRequest = intent?.getBooleanExtra("check_rg_dkdkfs", showRateRequest) ?: showRateRequest
        // Counts only fresh starts from the launcher. A recreated activity has a saved state, and
        // a start through start() carries no launcher category, so neither is counted.
        if (savedInstanceState == null && intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true) SaveCounter.launchCount++
        initViews()

        ScreenStatusBroadcastReceiver.getInstance().addListener(screenStatusBroadcastReceiver)

        billingHelper.init(this, false)
        BillingActivity.permissionCheckListener = this
        // The pref defaults to true and is set false once the dialog shows, so the guide appears
        // at most once while that pref keeps its value.
        if (AppConfig.isCutoutGuideEnabled() && PrefHelper.default.getBoolean("guide_cutout", true)) {
            showGuideMainDialog()
        }
    }

    private fun showGuideMainDialog() {
        // Runs 2000 ms after posting. An empty url reposts it, so it polls every 2 s. A null
        // tutorial, or a screen closed meanwhile (left or turned), ends polling without showing
        // anything.
        ThreadTask.post({
            // The delayed task can outlive the activity, so it stops here and binds no dialog to a
            // destroyed activity.
            if (isDestroyed) return@post
            TutorialManager.getTutorial("209")?.let { t ->
                if (t.url.isEmpty()) {
                    // retry until the tutorial has a url
                    showGuideMainDialog()
                } else {
                    requireGuideDialog().bindData(t)
                    requireGuideDialog().show()
                    // Written after show, so the check in onCreate skips the guide on later
                    // launches.
                    PrefHelper.default.putBooleanAsync("guide_cutout", false)
                }
            }
        }, 2000L, 1)
    }

    /**
     * Each of the five feature tiles gets the same text colour and title size 10, and every
     * clickable view here uses this activity as listener, so clicks land in onClick keyed by view
     * id.
     */
    private fun initViews() {
        settingIcon = findViewById(R.id.iv_setting)
        settingIcon.setOnClickListener(this)
        guideIcon = findViewById(R.id.iv_guide)
        redDotSetting = findViewById(R.id.redDotSetting)
        guideIcon.setOnClickListener(this)

        findViewById<View>(R.id.tv_age_camera).setOnClickListener(this)
        findViewById<View>(R.id.tv_animate).setOnClickListener(this)
        resources.getColor(R.color.main_fun_background_color)
        val titleSize = 10f
        val itemViewEdit = ItemViewHolder.create(this, findViewById(R.id.btn_fun_edit), R.string.entrance_edit)
        itemViewEdit.setOnClickListener(this)
        itemViewEdit.setIconResource(R.drawable.index_icon_edit)
        itemViewEdit.setTitleColor(resources.getColor(R.color.main_fun_item_text_color))
        itemViewEdit.setTitleSize(titleSize)

        val itemViewCamera = ItemViewHolder.create(this, findViewById(R.id.btn_fun_camera), R.string.entrance_camera)
        itemViewCamera.setOnClickListener(this)
        itemViewCamera.setIconResource(R.drawable.index_icon_camera)
        itemViewCamera.setTitleColor(resources.getColor(R.color.main_fun_item_text_color))
        itemViewCamera.setTitleSize(titleSize)

        val itemViewCollage = ItemViewHolder.create(this, findViewById(R.id.btn_fun_crop), R.string.collage_format)
        itemViewCollage.setOnClickListener(this)
        itemViewCollage.setIconResource(R.drawable.index_icon_crop)
        itemViewCollage.setTitleColor(resources.getColor(R.color.main_fun_item_text_color))
        itemViewCollage.setTitleSize(titleSize)

        val itemViewGridCollage = ItemViewHolder.create(this, findViewById(R.id.btn_fun_grid), R.string.entrance_collage)
        itemViewGridCollage.setOnClickListener(this)
        itemViewGridCollage.setIconResource(R.drawable.index_icon_collage)
        itemViewGridCollage.setTitleColor(resources.getColor(R.color.main_fun_item_text_color))
        itemViewGridCollage.setTitleSize(titleSize)

        val itemViewCutout = ItemViewHolder.create(this, findViewById(R.id.btn_fun_cutout), R.string.entrance_cutout)
        itemViewCutout.setOnClickListener(this)
        itemViewCutout.setIconResource(R.drawable.index_icon_cutout)
        itemViewCutout.setTitleColor(resources.getColor(R.color.main_fun_item_text_color))
        itemViewCutout.setTitleSize(titleSize)
    }

    /**
     * Keeps the guide video from playing while the screen is off. Screen-on resumes it only when
     * the keyguard is not locked; otherwise resuming waits for onUserPresent after unlock.
     */
    private val screenStatusBroadcastReceiver = object : ScreenStatusBroadcastReceiver.ScreenStatusListener {
        override fun onScreenOff(context: Context, intent: Intent) {
            super.onScreenOff(context, intent)
            updateGuideVideo(false)
        }

        override fun onScreenOn(context: Context, intent: Intent) {
            super.onScreenOn(context, intent)
            if (!ScreenStatusBroadcastReceiver.isScreenLocked(this@MainActivity)) {
                updateGuideVideo(true)
            }
        }

        override fun onUserPresent(context: Context, intent: Intent) {
            super.onUserPresent(context, intent)
            updateGuideVideo(true)
        }
    }

    /**
     * The null check limits inflation to the first show, since a ViewStub can be inflated only
     * once; the view's cancel button hides it again through this method. Hiding pauses but keeps
     * the view, so the next show reloads at the kept position.
     */
    private fun setGuideVisible(visible: Boolean) {
        if (guideVideoView == null && visible) {
            val view = findViewById<ViewStub>(R.id.guide_video_view).inflate() as GuideVideoView
            view.setCancelClickListener(View.OnClickListener { setGuideVisible(false) })
            guideVideoView = view
        }
        if (visible) {
            guideVideoView?.setVisibility(View.VISIBLE)
            guideVideoView?.reloadAndKeepPosition()
        } else {
            guideVideoView?.setVisibility(View.GONE)
            guideVideoView?.pause()
        }
    }

    /**
     * Runs on every start, so billing and storage checks repeat each time the screen returns to
     * the foreground. When the check returns false, storage is initialised later from
     * onPermissionsGranted instead.
     */
    override fun onStart() {
        super.onStart()
        checkStoreUpdate()

        if (checkStoragePermission()) {
            StoreManager.getInstance().initStorage()
        }
    }

    override fun onResume() {
        super.onResume()

        if (showRateRequest) {
            RateHelper.RateRequest().show(this)
            showRateRequest = false
        }

        // initDebug tries the OpenCV bundled with the app; only when that fails is the async
        // manager load used, and either way the result reaches mOpenCVCallBack.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mOpenCVCallBack)
        } else {
            mOpenCVCallBack.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    /**
     * Releases the guide video only if it was ever inflated.
     */
    override fun onDestroy() {
        super.onDestroy()
        ScreenStatusBroadcastReceiver.getInstance().removeListener(screenStatusBroadcastReceiver)
        billingHelper.release()
        BillingActivity.permissionCheckListener = null
        guideVideoView?.release()
    }

    /**
     * Request codes match onClick: 3 comes from the main camera tile and opens a collage with the
     * single photo, 5 comes from the age camera and opens PlaceSignsActivity. Non-OK results and a
     * missing photo uri are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            3 -> {
                if (RESULT_OK == resultCode) {
                    CameraHelper.getPhotoUri()?.let {
                        // prefer the saved photo file over the returned uri
                        val photoUri = CameraHelper.getPhotoPath()?.let { s -> Uri.fromFile(File(s)) } ?: it
                        CameraHelper.scanFile(this, photoUri)
                        val bitmapBean = BitmapBeanUtils.fromUri(this, photoUri)
                        CollageActivity.start(this, arrayListOf(bitmapBean), 0, "main_camera", 4)
                    }
                }
            }
            5 -> {
                if (RESULT_OK == resultCode) {
                    CameraHelper.getPhotoUri()?.let {
                        // prefer the saved photo file over the returned uri
                        val photoUri = CameraHelper.getPhotoPath()?.let { s -> Uri.fromFile(File(s)) } ?: it
                        PlaceSignsActivity.start(this, BitmapBeanUtils.fromUri(this, photoUri).path)
                    }
                }
            }
        }
    }

    private val permissionHelper = PermissionsManager.getDefault()
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    /**
     * Three permissions: write storage plus both camera permissions, so the storage check also
     * covers camera and audio.
     */
    private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, *cameraPermissions)

    /**
     * Returns true only when storage is usable. Any missing permission starts a request and
     * returns false. With all granted, on API 23 or lower an unreadable storage root opens the app
     * settings dialog and returns false; above 23 the readability result is returned with no
     * dialog.
     */
    private fun checkStoragePermission(): Boolean {
        if (!permissionHelper.hasPermissions(this, *storagePermissions)) {
            requestStoragePermission()
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if(!canReadExternalStorage()) {
                permissionHelper.showAppSettingsDialog(this)
            } else {
                return true
            }
        } else {
            return canReadExternalStorage()
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the permission manager, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun requestStoragePermission() {
        // Request code 2; the callbacks in this activity do not look at the code.
        permissionHelper.requestPermissions(this, resources.getString(R.string.tips_ration_storate),
            2,
            *storagePermissions)
    }

    /**
     * Probes the external storage root; any exception counts as unreadable.
     */
    private fun canReadExternalStorage(): Boolean {
        return try {
            val path = Environment.getExternalStorageDirectory().absolutePath
            File(path).canRead()
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Opens settings only when the manager reports some storage permission permanently denied;
     * otherwise storage stays uninitialised until the next onStart check.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (permissionHelper.somePermissionPermanentlyDenied(this, *storagePermissions)) {
            permissionHelper.showAppSettingsDialog(this)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (canReadExternalStorage()) {
            StoreManager.getInstance().initStorage()
        }
    }

    /**
     * Called through BillingActivity.permissionCheckListener, set in onCreate; requests storage
     * permissions only while storage is still unreadable.
     */
    override fun onPermissionCheck() {
        if (!canReadExternalStorage()) {
            requestStoragePermission()
        }
    }

    /**
     * Codes 3 and 5 handed to CameraHelper come back in onActivityResult. Only the main camera
     * tile waits for the storage check; the other entries open straight away.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_setting -> {
                SettingsActivity.start(this)
            }

            R.id.iv_guide -> {
                setGuideVisible(true)
            }

            R.id.tv_age_camera -> {
                CameraHelper.openCamera(this, 5, true)
            }

            R.id.btn_fun_edit -> {
                GalleryActivity.launchSelectForEdit(this, "main", false)
            }
            R.id.btn_fun_camera -> {
                if (checkStoragePermission()) {
                    CameraHelper.openCamera(this, 3)
                }
            }
            R.id.btn_fun_crop -> {
                GalleryActivity.launchSelectForCollageFunc(this, "main", false, 4)
            }
            R.id.btn_fun_grid -> {
                GalleryActivity.launchSelectForCollageFunc(this, "main", false, 5)
            }
            R.id.tv_animate -> {
                GalleryActivity.launchSelectForAnimate(this, "main", false, 9)
            }
            R.id.btn_fun_cutout -> {
                GalleryActivity.launchSelectForCutout(this, "main", false, 10)
            }
        }
    }

    private var lastBackPressTime: Long = 0
    /**
     * With the guide video showing, back only hides it. Otherwise two presses within 2000 ms exit:
     * a press at 10000 ms shows the toast and records 10000, a press at 11500 (diff 1500) exits,
     * and one at 12500 (diff 2500) toasts again and restarts the window. The initial 0 makes the
     * first press always toast.
     */
    override fun onBackPressed() {
        if (guideVideoView?.getVisibility() == View.VISIBLE) {
            setGuideVisible(false)
        } else {
            if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                super.onBackPressed()
            } else {
                Toast.makeText(baseContext, R.string.click_again_to_exit, Toast.LENGTH_SHORT).show()
                lastBackPressTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Purchases are checked only in billing mode 1 and only when the configured delay is zero or
     * more.
     */
    private fun checkStoreUpdate() {
        if (AppConfig.getBillingMode() == 1) {
            val diff: Long = AppConfig.getBillingDelay()
            if (diff >= 0) {
                billingHelper.checkPurchases()
            }
        }
    }

    /**
     * SUCCESS is swallowed; any other status goes to BaseLoaderCallback's default handling.
     */
    private val mOpenCVCallBack: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            // 重载方式判断opencv是否连接成功
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                }
                else -> {
                    super.onManagerConnected(status)
                }
            }
        }
    }

    /**
     * Reloads only when the view is visible and the screen is on; every other case pauses. Does
     * nothing if the guide was never inflated.
     */
    private fun updateGuideVideo(screenOn: Boolean) {
        guideVideoView?.let { view ->
            if (view.getVisibility() == View.VISIBLE && screenOn) {
                view.reloadAndKeepPosition()
            } else {
                view.pause()
            }
        }
    }

}
