/*
 * Runs the gallery screen: three album pages (local photos, other folders and the secret vault)
 * sit in a pager, and chosen media are gathered in a bottom thumbnail strip before being handed to
 * the collage screen, the editor or the calling activity. handleIntent turns the launching intent
 * into entranceType and mimeType, and initViews then builds the pages, the tab row and the select
 * panel from that mode, so it must run first. Tab clicks go through navigateTo and swipes go
 * through PageChangeListener and switchPageSilently. Both keep currentTab, the title, the tab
 * colours and the settings icon in step. Pages report back through selectionListener,
 * galleryPageListener and addSelectedThumbnail, which share selectedBitmaps, selectedItems and the
 * count fields, and updateSelectPanel redraws the strip from them. The activity also builds the
 * date-sectioned row lists, with interleaved ad items, that pages render.
 */
package com.syneno.function.gallery.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.absbase.App;
import com.android.absbase.receiver.ScreenStatusBroadcastReceiver;
import com.android.absbase.ui.widget.RippleTextView;
import com.android.absbase.utils.DensityUtils;
import com.android.absbase.utils.ThreadTask;
import com.android.absbase.utils.PrefHelper;
import com.android.absbase.utils.ResourceUtils;
import com.android.absbase.utils.ToastUtils;
import com.android.permissions.compat.PermissionCallbacks;
import com.android.permissions.compat.PermissionHelper;
import com.android.permissions.compat.PermissionsManager;
import com.syneno.R;
import com.syneno.ad.InterstitialAdHelper;
import com.syneno.ad.flow.AdPosition;
import com.syneno.app.AppConfig;
import com.syneno.app.AppSettings;
import com.syneno.app.Base2Activity;
import com.syneno.app.BaseGalleryPage;
import com.syneno.bean.BitmapBean;
import com.syneno.bean.DateBean;
import com.syneno.bean.DateTitleBean;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.billing.BillingActivity;
import com.syneno.function.billing.BillingManager;
import com.syneno.function.collage.ui.CollageActivity;
import com.syneno.function.common.ScreenSize;
import com.syneno.function.edit.ui.PlaceSignsActivity;
import com.syneno.function.edit.ui.SavingVideoAnimationView;
import com.syneno.function.gallery.common.GalleryRowItem;
import com.syneno.function.gallery.ui.adapter.FolderListAdapter;
import com.syneno.function.gallery.ui.adapter.GalleryPagerAdapter;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;
import com.syneno.function.gallery.utils.ThumbnailRepository;
import com.syneno.function.guide.SecretVaultGuideHelper;
import com.syneno.function.store.StoreManager;
import com.syneno.function.tutorial.TutorialManager;
import com.syneno.glide.ImageLoader;
import com.syneno.media.MediaTypeUtils;
import com.syneno.ui.GuideVideoDialog;
import com.syneno.ui.activity.SettingsActivity;
import com.syneno.ui.flow.ad.FlowAdItem;
import com.syneno.stats.SaveCounter;
import com.syneno.ui.view.SecretVaultGuideView;
import com.syneno.utils.FontUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * pageFragments holds the three pages in the order of the TAB_ constants, and most handlers index
 * it with currentTab, while the pager adapter works from visiblePages, which may lack the vault
 * page.
 */
public class GalleryActivity extends Base2Activity implements PermissionCallbacks {
  private static final String TAG = "GalleryActivity";
  private ImageView backButton;
  private RippleTextView selectNextButton;
  private TextView otherAlbumView;
  private TextView secretVaultView;
  private TextView myAlbumView;
  private View lineLayout;
  private int selectedColor;
  private int unselectedColor;
  /**
   * Holds the tab being shown, as an index into pageFragments and the pager; initViews overwrites
   * it from the "type" extra, and navigateTo and switchPageSilently change it afterwards.
   */
  private int currentTab = TAB_LOCAL;

  private static final int TAB_LOCAL = 0;
  private static final int TAB_SYSTEM = 1;
  private static final int TAB_SECRET = 2;

  /**
   * Upper bound on selectedBitmaps enforced by canAddSelection and shown in the select tips text;
   * handleIntent lowers it to 1 for the edit entrance.
   */
  public int maxSelectCount = 30;
  /**
   * Compared with countVideoSelected when an item of type 4 is added, so at most four video picks
   * are accepted while this stays 4.
   */
  public int maxVideoCount = 4;

  /**
   * Request codes for child screens; onActivityResult passes REQUEST_EDIT_PHOTO results to the
   * current page and finishes the gallery on RESULT_OK from the collage codes.
   */
  private static final int REQUEST_EDIT_PHOTO = 101;
  private static final int REQUEST_COLLAGE = 106;
  private static final int REQUEST_SELECT_COLLAGE = 108;

  /**
   * Set from the "with_data" extra and cleared again when the "data" parcel is missing, in which
   * case thumbnailList is dropped too.
   */
  private boolean withData;
  private ArrayList<ThumbnailBean> thumbnailList;


  /**
   * Static labels loaded from the application context when the class loads; onStart overwrites
   * them with the activity's strings, and buildSectionedListWithFlow uses them both as header
   * texts and as keys in the pages map.
   */
  public static String todayLabel = App.getContext().getString(R.string.today);
  public static String yesterdayLabel = App.getContext().getString(R.string.yesterday);
  public static String thisMonthLabel = App.getContext().getString(R.string.this_month);

  //广告标志
  public static String sponsoredTag = "sponsored";
  /**
   * Suffix for the pages-map keys that store how many inline ads a section holds, for example the
   * today label followed by "_ad".
   */
  public static String adTag = "ad";

  /**
   * Instance copies of the date titles placed in DateTitleBean headers; onStart reloads them each
   * time the activity starts.
   */
  private String todayTitle = todayLabel;
  private String yesterdayTitle = yesterdayLabel;
  private String thisMonthTitle = thisMonthLabel;

  private ImageView settingsButton;
  private ImageView cancelButton;
  private ImageView deleteButton;
  private ImageView shareButton;

  private LinearLayout scrollViewLayout;
  private RippleTextView selectDeleteAllButton;
  private RelativeLayout contentLayout;
  private View selectBanner;
  private View checkedTopPanel;
  private TextView numText;
  private ImageView superscriptView;
  /**
   * Dimension used twice: as the tab underline's left inset in the indicator math, and halved as
   * the gap between thumbnails in the selection strip.
   */
  private float marginLeft;
  private int defaultColor;
  private LinearLayout selectLayout;
  private HorizontalScrollView scrollView;
  private View topPanel;
  private View bottomLine;
  private TextView selectTipsText;
  private TextView selectCountText;
  private View numLayout;
  private Unbinder unbinder;

  /**
   * Toggled by tapping the count area to select or clear all on the current page; the page
   * callbacks and dismissAdapterSelection set it back.
   */
  private boolean inSelectMode = false;

  /**
   * One of the ENTRANCE_ constants, or 0 when the intent action is not recognised; every is...Mode
   * check and getEntranceType read it.
   */
  private int entranceType = 0;

  /**
   * Opens the gallery for picking collage photos; handleIntent maps this action to
   * ENTRANCE_SELECT_COLLAGE, for which initViews shows the select panel.
   */
  public static void startSelectImageToCollage(Context activity, String main, boolean secretVaultSetting) {
    Intent intent = new Intent(INTENT_ACTION_SELECT_IMAGE_TO_COLLAGE);
    intent.setComponent(new ComponentName(activity, GalleryActivity.class));
    intent.setType("image/*");
    intent.putExtra("form_secret_vault_setting", secretVaultSetting);
    intent.putExtra("entrance_main", main);
    activity.startActivity(intent);
  }

  //选择照片进入拼图功能
  private static final String INTENT_ACTION_SELECT_IMAGE_TO_COLLAGE
          = "intent_action_select_image_to_collage";

  /**
   * Same launch as the collage picker plus "toPrivateAlbum", which makes onAttachedToWindow switch
   * straight to the vault tab.
   */
  public static void launchSelectForCollageToPrivate(Context activity, String main, boolean secretVaultSetting, boolean handleHiddenTip) {
    Intent intent = new Intent(INTENT_ACTION_SELECT_IMAGE_TO_COLLAGE);
    intent.setComponent(new ComponentName(activity, GalleryActivity.class));
    intent.setType("image/*");
    intent.putExtra("form_secret_vault_setting", secretVaultSetting);
    intent.putExtra("entrance_main", main);
    intent.putExtra("toPrivateAlbum", handleHiddenTip);
    activity.startActivity(intent);
  }

  /**
   * Adds "fun_type", which handleIntent stores in funType and initViews passes to every page's
   * newInstance.
   */
  public static void launchSelectForCollageFunc(Context activity, String main, boolean secretVaultSetting, int funcType) {
    Intent intent = new Intent(INTENT_ACTION_SELECT_IMAGE_TO_COLLAGE);
    intent.setComponent(new ComponentName(activity, GalleryActivity.class));
    intent.setType("image/*");
    intent.putExtra("form_secret_vault_setting", secretVaultSetting);
    intent.putExtra("entrance_main", main);
    intent.putExtra("fun_type", funcType);
    activity.startActivity(intent);
  }

  //选择照片转场动画
  private static final String INTENT_ACTION_SELECT_IMAGE_TO_ANIMATE
          = "intent_action_select_image_to_animate";

  /**
   * Maps to ENTRANCE_SELECT_ANIMATE: onResume hides the select panel and its controls, and
   * initViews shows the "208" guide until it has been dismissed once.
   */
  public static void launchSelectForAnimate(Context activity, String main, boolean secretVaultSetting, int funcType) {
    Intent intent = new Intent(INTENT_ACTION_SELECT_IMAGE_TO_ANIMATE);
    intent.setComponent(new ComponentName(activity, GalleryActivity.class));
    intent.setType("image/*");
    intent.putExtra("form_secret_vault_setting", secretVaultSetting);
    intent.putExtra("entrance_main", main);
    intent.putExtra("fun_type", funcType);
    activity.startActivity(intent);
  }

  //选择照片进入抠图功能
  private static final String INTENT_ACTION_SELECT_IMAGE_TO_CUTOUT
          = "intent_action_select_image_to_cutout";
  /**
   * Maps to ENTRANCE_SELECT_CUTOUT, handled like the animate entrance but with the "209" guide and
   * its own preference.
   */
  public static void launchSelectForCutout(Context activity, String main, boolean secretVaultSetting, int funcType) {
    Intent intent = new Intent(INTENT_ACTION_SELECT_IMAGE_TO_CUTOUT);
    intent.setComponent(new ComponentName(activity, GalleryActivity.class));
    intent.setType("image/*");
    intent.putExtra("form_secret_vault_setting", secretVaultSetting);
    intent.putExtra("entrance_main", main);
    intent.putExtra("fun_type", funcType);
    activity.startActivity(intent);
  }

  //选择照片进入编辑
  private static final String INTENT_ACTION_SELECT_IMAGE_TO_EDIT
          = "intent_action_select_image_to_edit";
  /**
   * Maps to ENTRANCE_SELECT_EDIT, which limits selection to one item; the next button then opens
   * PlaceSignsActivity with that item's path.
   */
  public static void launchSelectForEdit(Context activity, String main, boolean secretVaultSetting) {
    Intent intent = new Intent(INTENT_ACTION_SELECT_IMAGE_TO_EDIT);
    intent.setComponent(new ComponentName(activity, GalleryActivity.class));
    intent.setType("image/*");
    intent.putExtra("form_secret_vault_setting", secretVaultSetting);
    intent.putExtra("entrance_main", main);
    activity.startActivity(intent);
  }

  private static final String INTENT_ACTION_CHANGE_IMAGE_TO_COLLAGE
          = "intent_action_change_image_to_collage";

  /**
   * Started for a result; handleIntent maps it to ENTRANCE_CHANGE_IMAGE, turns off page scrolling,
   * and updateSecretVaultOverlay skips the vault guide for this action.
   */
  public static void launchChangeForCollage(Activity activity, String main, boolean secretVaultSetting, int funcType, int requestCode) {
    Intent intent = new Intent(INTENT_ACTION_CHANGE_IMAGE_TO_COLLAGE);
    intent.setComponent(new ComponentName(activity, GalleryActivity.class));
    intent.setType("image/*");
    intent.putExtra("form_secret_vault_setting", secretVaultSetting);
    intent.putExtra("entrance_main", main);
    intent.putExtra("fun_type", funcType);
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Same action as launchChangeForCollage but with no extras, so funType is 0, entranceMain is
   * null and the vault-setting flag is false.
   */
  public static void launchChangeImage(Activity activity, int requestCode) {
    Intent intent = new Intent(INTENT_ACTION_CHANGE_IMAGE_TO_COLLAGE);
    intent.setComponent(new ComponentName(activity, GalleryActivity.class));
    intent.setType("image/*");
    activity.startActivityForResult(intent, requestCode);
  }

  public static void pickImage(Activity activity, int requestCode) {
    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
    photoPickerIntent.setComponent(new ComponentName(activity, GalleryActivity.class));
    photoPickerIntent.setType("image/*");
    activity.startActivityForResult(photoPickerIntent, requestCode);
  }

  //选择视频或者其他图片
  public static void pickVideoOrImage(Activity activity, int requestCode) {
    // The combined type string matches neither literal in getEntranceType, so the reported type
    // comes from MediaTypeUtils; the extra makes refreshSecretVaultTab hide the vault tab.
    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setComponent(new ComponentName(activity, GalleryActivity.class));
    intent.setType("video/*;image/*");
    intent.putExtra("secretVaultNeedHide", true);
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Read by refreshSecretVaultTab to hide the vault tab; a title click sets it to true while
   * revealing the tab, so later title clicks do nothing, and onResume clears it after a vault-mode
   * change.
   */
  public boolean secretVaultNeedHide = false;
  private String entranceMain;
  private Boolean toPrivateAlbum;
  private InterstitialAdHelper adHelper;
  private GuideVideoDialog guideDialog;

  private androidx.appcompat.app.AlertDialog dialog;
  private androidx.appcompat.app.AlertDialog secondDialog;

  /**
   * Created lazily in onResume, at most once per instance, and registered for both image and video
   * media URIs; onDestroy unregisters it.
   */
  private  ContentObserver mediaObserver;

  private int collageCount;

  /**
   * pageFragments keeps all three pages for index lookups by tab; visiblePages is the list handed
   * to the pager adapter and drops the vault page when it is hidden.
   */
  private ArrayList<BaseGalleryPage> pageFragments;
  private ArrayList<BaseGalleryPage> visiblePages;

  public GalleryViewPager viewPager;

  private PageChangeListener pageListener;
  private GalleryPagerAdapter pagerAdapter;
  public TextView titleView;

  //开始播放视频保存动画
  public SavingVideoAnimationView savingVideoView;
  private SecretVaultPage secretVaultPage;

  /**
   * Taken from the intent type by handleIntent and read by getEntranceType's fallback branch;
   * reset to null for unknown actions.
   */
  private String mimeType = null;
  private String collageSource;
  private String collageName;
  private String customTag;

  private int pendingPosition = -1;
  /**
   * hiddenCount comes from onHiddenCountChanged and selectedCount from onCheckedCountChanged;
   * getVisibleSelectedCount subtracts one from the other.
   */
  private int hiddenCount = 0;
  private int selectedCount = 0;
  /**
   * Ordered picks handed to the next screen; created at construction so size checks do not need a
   * null test after that.
   */
  private ArrayList<BitmapBean> selectedBitmaps = new ArrayList<>();
  private boolean lockEnabled = true;
  /**
   * Parallel list of SelectedImage records, created on the first add; delete-all walks it to reset
   * each thumbnail's select count.
   */
  private List<SelectedImage> selectedItems;
  /**
   * Set to false by handleIntent for pick, get-content, lock-background, change-image and
   * select-vault entrances; isPageScrollable reports false while it is false.
   */
  private boolean pageScrollable = true;
  private RelativeLayout guideLayout;
  private String pendingPath = "";
  private boolean secretVaultSetting = false;
  private SecretVaultGuideView secretVaultGuideView;
  private boolean guideAttached = false;
  private PermissionHelper permissionHelper = PermissionsManager.getDefault();
  /**
   * Both permissions are required together: onStart requests them when either is missing, and
   * onPermissionsDenied checks the same pair for a permanent denial.
   */
  private String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
  private int funType = 0;

  public boolean isChangeImageMode() {
    return entranceType == ENTRANCE_CHANGE_IMAGE;
  }


   public boolean isSelectVaultMode() {
    return entranceType == ENTRANCE_SELECT_VAULT;
  }

  public boolean isLockSelectMode() {
    return entranceType == ENTRANCE_LOCK;
  }

  public boolean isSettingsMode() {
    return entranceType == ENTRANCE_SETTINGS;
  }

  public boolean isCutoutMode() {
    return entranceType == ENTRANCE_CUTOUT;
  }

  public boolean isAnimateSelectMode() {
    return entranceType == ENTRANCE_SELECT_ANIMATE;
  }

  public boolean isCutoutSelectMode() {
    return entranceType == ENTRANCE_SELECT_CUTOUT;
  }

  public boolean isEditSelectMode() {
    return entranceType == ENTRANCE_SELECT_EDIT;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getContentResolver().unregisterContentObserver(mediaObserver);
    // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
    // call is wrapped and the error only printed.
    try {
      unregisterReceiver(refreshReceiver);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    if (unbinder != null) {
      unbinder.unbind();
    }
    if (adHelper != null) {
      adHelper.destroy();
    }
    if (selectLayout != null) {
      selectLayout.animate().cancel();
    }
    ThumbnailRepository.INSTANCE.release();
    unregisterReceiver(screenReceiver);
  }


  @Override
  public void onBackPressed() {
    if (guideShowing) {
      hideSavingAnimation();
      if (secretVaultGuideView != null) {
        secretVaultGuideView.dismiss();
        secretVaultGuideView = null;
      }
    } else {
      Intent intent = getIntent();
      if (intent != null) {
        String action = intent.getAction();
        if (TextUtils.equals(action, INTENT_ACTION_CHANGE_IMAGE_TO_COLLAGE)) {
          super.onBackPressed();
          return;
        }
      }
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState keeps the fragment manager from restoring old
    // page fragments, so the fresh pages built in initViews are the ones attached.
    super.onCreate(null);
    setContentView(R.layout.activity_gallery);
    // Binding activates the @OnClick handlers in this class; onDestroy releases it through
    // unbinder.
    unbinder = ButterKnife.bind(this);

    AppConfig.INSTANCE.setGalleryHint(false);

    Intent intent = getIntent();
    // handleIntent must come before initViews because the view setup reads entranceType and
    // maxSelectCount to choose panel visibility and the tips text.
    handleIntent(intent);
    initViews();


    initPageTabs();

    // One receiver covers both the screen-status action, which it ignores, and the gallery refresh
    // action sent by sendRefresh.
    IntentFilter filter = new IntentFilter();
    filter.addAction(ScreenStatusBroadcastReceiver.getScreenStatusAction());
    filter.addAction(GalleryActivity.ACTION_REFRESH_GALLERY);
    registerReceiver(refreshReceiver, filter);

    // Needs redDot, secretVaultView, visiblePages and pagerAdapter, so it runs after initViews has
    // created them.
    refreshSecretVaultTab();

    // Storage is only initialised once write permission is held; onPermissionsGranted repeats this
    // after a later grant.
    if (permissionHelper.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
      StoreManager.getInstance().initStorage();
    }

    //监听亮屏注册
    screenReceiver = new GalleryActivity.ScreenStateReceiver();
    // Screen-off and user-present broadcasts are forwarded to StoreManager by ScreenStateReceiver.
    IntentFilter filter1 = new IntentFilter();
    filter1.addAction("android.intent.action.SCREEN_OFF");
    filter1.addAction("android.intent.action.USER_PRESENT");
    registerReceiver(screenReceiver,filter1);


  }


  /**
   * Values 1 to 19 name the entrance modes; 0 is left for no recognised action, and isSelectMode
   * lists all nineteen.
   */
  private static final int ENTRANCE_PICK = 1;
  private static final int ENTRANCE_GET_CONTENT = 2;
  private static final int ENTRANCE_ANIMATE = 3;
  private static final int ENTRANCE_SELECT_COLLAGE = 4;
  private static final int ENTRANCE_CHANGE_IMAGE = 5;
  private static final int ENTRANCE_COLLAGE = 6;
  private static final int ENTRANCE_VIDEO = 7;
  private static final int ENTRANCE_LOCK = 8;
  private static final int ENTRANCE_SETTINGS = 9;
  private static final int ENTRANCE_CHANGE_COLLAGE = 10;
  private static final int ENTRANCE_GET_CONTENT_FOR_ALL = 11;
  private static final int ENTRANCE_CUTOUT = 12;
  private static final int ENTRANCE_COLLAGE_MULTI = 13;
  private static final int ENTRANCE_SELECT_TEMPLATE = 14;
  private static final int ENTRANCE_LOCK_BACKGROUND = 15;
  private static final int ENTRANCE_SELECT_VAULT = 16;
  private static final int ENTRANCE_SELECT_ANIMATE = 17;
  private static final int ENTRANCE_SELECT_CUTOUT = 18;
  private static final int ENTRANCE_SELECT_EDIT = 19;

  public String getEntranceType() {
    boolean selectMode = isSelectMode();
    int type;
    if (selectMode) {
      if (isChangeCollageMode()) {
        type = 1;
      } else if (isChangeImageMode()) {
        type = 4;
      } else if (isSelectVaultMode() || isLockBackgroundMode()) {
        // Vault and lock-background selection report "1" while lockEnabled holds and "4"
        // otherwise.
        if (lockEnabled) {
          type = 1;
        } else {
          type = 4;
        }
      } else if (isCollageMode() || isVideoMode()) {
        // Collage and video modes report "3" from API 18 upward and "1" below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          type = 3;
        } else {
          type = 1;
        }
      } else if (isGetContentMode()) {
        type = 1;
      } else if (isSelectCollageMode()) {
        type = 0;
      } else if (isCollageSelectMode() || isCollageMultiMode()) {
        type = 1;
      } else if (isAnimateSelectMode() || isCutoutSelectMode()) {
        type = 4;
      } else {
        // An empty MIME gives "0"; otherwise the wildcard strings are tried first, then
        // MediaTypeUtils' classification.
        String mime = getMimeType();
        if (TextUtils.isEmpty(mime)) {
          type = 0;
        } else if (mime.equalsIgnoreCase("image/*")
                || MediaTypeUtils.isImageType(MediaTypeUtils.getMediaType(mime))) {
          type = 1;
        } else if (mime.equalsIgnoreCase("video/*")
                || MediaTypeUtils.isVideoType(MediaTypeUtils.getMediaType(mime))) {
          type = 2;
        } else {
          type = 0;
        }
      }
    } else {
      type = 0;
    }
    return String.valueOf(type);
  }

  public String getMimeType() {
    return mimeType;
  }

  /**
   * Lists every ENTRANCE_ constant from 1 to 19, so for the defined values this is true exactly
   * when entranceType is not 0.
   */
  public boolean isSelectMode() {
    return entranceType == ENTRANCE_GET_CONTENT || entranceType == ENTRANCE_PICK || entranceType
            == ENTRANCE_ANIMATE || entranceType == ENTRANCE_SELECT_COLLAGE || entranceType
            == ENTRANCE_SELECT_TEMPLATE || entranceType == ENTRANCE_CHANGE_IMAGE || entranceType
            == ENTRANCE_COLLAGE || entranceType == ENTRANCE_VIDEO || entranceType
            == ENTRANCE_LOCK || entranceType == ENTRANCE_SETTINGS || entranceType
            == ENTRANCE_CUTOUT || entranceType == ENTRANCE_CHANGE_COLLAGE
            || entranceType == ENTRANCE_GET_CONTENT_FOR_ALL || entranceType == ENTRANCE_COLLAGE_MULTI
            || entranceType == ENTRANCE_LOCK_BACKGROUND || entranceType == ENTRANCE_SELECT_VAULT
            || entranceType == ENTRANCE_SELECT_ANIMATE || entranceType == ENTRANCE_SELECT_CUTOUT
            || entranceType == ENTRANCE_SELECT_EDIT;
  }


  public boolean isAnimateMode() {
    return entranceType == ENTRANCE_ANIMATE;
  }

  public boolean isCollageMode() {
    return entranceType == ENTRANCE_COLLAGE;
  }

  public boolean isChangeCollageMode() {
    return entranceType == ENTRANCE_CHANGE_COLLAGE;
  }

  /**
   * Compares with ENTRANCE_GET_CONTENT_FOR_ALL, not with the ENTRANCE_GET_CONTENT value that
   * ACTION_GET_CONTENT produces.
   */
  public boolean isGetContentMode() {
    return entranceType == ENTRANCE_GET_CONTENT_FOR_ALL;
  }

  public boolean isVideoMode() {
    return entranceType == ENTRANCE_VIDEO;
  }

  public boolean isSelectCollageMode() {
    return entranceType == ENTRANCE_SELECT_COLLAGE;
  }

  /**
   * Compares with ENTRANCE_SELECT_TEMPLATE, despite the similar name to isSelectCollageMode.
   */
  public boolean isCollageSelectMode() {
    return entranceType == ENTRANCE_SELECT_TEMPLATE;
  }

  public boolean isCollageMultiMode() {
    return entranceType == ENTRANCE_COLLAGE_MULTI;
  }

  public boolean isLockBackgroundMode() {
    return entranceType == ENTRANCE_LOCK_BACKGROUND;
  }

  public void setPageScrollable(boolean scrollable) {
    pageScrollable = scrollable;
  }

  @Override
  protected boolean isPageScrollable() {
    if (!pageScrollable) {
      return false;
    }
    return super.isPageScrollable();
  }

  private void handleIntent(Intent intent) {
    // Recognised actions set entranceType and mimeType; any other action resets both. It runs from
    // onCreate and from onNewIntent, but the view setup done in initViews is not repeated after a
    // new intent.
    String action = intent.getAction();
    secretVaultNeedHide = intent.getBooleanExtra("secretVaultNeedHide", false);
    toPrivateAlbum = intent.getBooleanExtra("toPrivateAlbum", false);//是否跳转到私密相册
    if (Intent.ACTION_GET_CONTENT.equals(action)) {
      entranceType = ENTRANCE_GET_CONTENT;
      mimeType = intent.getType();
      getEntranceType();
    } else if (Intent.ACTION_PICK.equals(action)) {
      entranceType = ENTRANCE_PICK;
      mimeType = intent.getType();
      getEntranceType();
    }
    //自己的拼图进入拼图
    else if (INTENT_ACTION_SELECT_IMAGE_TO_COLLAGE.equals(action)) {
      entranceType = ENTRANCE_SELECT_COLLAGE;
      mimeType = intent.getType();
    }
    else if (INTENT_ACTION_CHANGE_IMAGE_TO_COLLAGE.equals(action)) {
      entranceType = ENTRANCE_CHANGE_IMAGE;
      mimeType = intent.getType();
    }else if (INTENT_ACTION_SELECT_IMAGE_TO_ANIMATE.equals(action)) {
      entranceType = ENTRANCE_SELECT_ANIMATE;
      mimeType = intent.getType();
    }else if (INTENT_ACTION_SELECT_IMAGE_TO_CUTOUT.equals(action)) {
      entranceType = ENTRANCE_SELECT_CUTOUT;
      mimeType = intent.getType();
    } else if (INTENT_ACTION_SELECT_IMAGE_TO_EDIT.equals(action)) {
      // The editor takes one photo.
      entranceType = ENTRANCE_SELECT_EDIT;
      mimeType = intent.getType();
      maxSelectCount = 1;
    }
    else {
      entranceType = 0;
      mimeType = null;
    }

    // Extras are read after the action so entranceMain, the vault-setting flag and funType are
    // refreshed for every intent, whatever its action.
    entranceMain = intent.getStringExtra("entrance_main");
    secretVaultSetting = intent.getBooleanExtra("form_secret_vault_setting", false);
    funType = intent.getIntExtra("fun_type",0);
    if (entranceType == ENTRANCE_PICK || entranceType == ENTRANCE_GET_CONTENT
            || entranceType == ENTRANCE_LOCK_BACKGROUND || entranceType == ENTRANCE_CHANGE_IMAGE || entranceType == ENTRANCE_SELECT_VAULT) {
      pageScrollable = false;
    }
  }


  /**
   * True while the saving animation is shown; onBackPressed uses it to dismiss the animation
   * instead of leaving.
   */
  private boolean guideShowing = false;

  public void showSavingAnimation() {
    savingVideoView.setVisibility(View.VISIBLE);
    savingVideoView.show();
    // Runs the progress for 6000 ms (1000 × 6).
    savingVideoView.startProgress(1000 * 6L);
    guideShowing = true;
  }

  public void hideSavingAnimation() {
    savingVideoView.hide();
    guideShowing = false;
  }


  private void initViews() {
    // Builds the screen from entranceType and the intent: the saving overlay, the ad, the tab row,
    // the select panel, the three pages with their pager, and the first selection state.
    // Preferences and listeners are created here before anything that uses them.
    savingVideoView = (SavingVideoAnimationView) findViewById(R.id.saving_video_anim_view);
    savingVideoView.setCancelClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideSavingAnimation();
      }
    });
    // Assigned before any guide dialog is shown, because the dismiss callbacks write through it.
    preferences = PrefHelper.getDefault();
    guideDialog = new GuideVideoDialog(this);
    // The "gallery" ad is loaded up front so runAfterAd can show it when the user taps next.
    adHelper = new InterstitialAdHelper(this);
    adHelper.load("gallery");
    redDot = findViewById(R.id.red_dot);
    // The red dot shows while "album_new_tag" is unset or true and the config allows it; tapping
    // the vault tab or arriving with toPrivateAlbum clears it.
    if (preferences.getBoolean("album_new_tag", true) && AppConfig.INSTANCE.shouldShowAlbumNewTag()) {
      redDot.setVisibility(View.VISIBLE);
    } else {
      redDot.setVisibility(View.GONE);
    }
    defaultColor = getResources().getColor(R.color.default_btn_color_filter);
    marginLeft = getResources().getDimension(R.dimen.album_margin_left);
    contentLayout = (RelativeLayout) findViewById(R.id.content);
    viewPager = (GalleryViewPager) findViewById(R.id.viewpager);
    titleView = (TextView) findViewById(R.id.title);
    // Clicking the title reveals the vault tab when settings hide it and it has not been revealed
    // yet, then jumps to it.
    titleView.setOnClickListener(new SingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        if (AppSettings.INSTANCE.isSecretVaultHidden() && !secretVaultNeedHide) {
          secretVaultNeedHide = true;
          showSecretVaultTab(true);
        }
      }
    });
    backButton = (ImageView) findViewById(R.id.back);
    backButton.setColorFilter(ResourceUtils.getColor(R.color.default_btn_color_filter));
    guideLayout = (RelativeLayout) findViewById(R.id.guide_layout);
    topPanel = findViewById(R.id.top_panel);

    selectBanner = findViewById(R.id.select_banner);
    checkedTopPanel = findViewById(R.id.checked_top_panel);
    cancelButton = (ImageView) findViewById(R.id.cancel);
    settingsButton = (ImageView) findViewById(R.id.btn_settings);
    crownButton =(ImageView) findViewById(R.id.btn_crown);

    // The crown shows only when showCrown is set, the user is not VIP and the billing connection
    // check passes.
    if( showCrown && !BillingManager.isVip() && BillingManager.INSTANCE.ensureConnected()){
      crownButton.setVisibility(View.VISIBLE);
    }else {
      crownButton.setVisibility(View.GONE);
    }
    numLayout = findViewById(R.id.num_layout);
    numText = (TextView) findViewById(R.id.num);
    superscriptView = (ImageView) findViewById(R.id.superscript);
    shareButton = (ImageView) findViewById(R.id.share);
    deleteButton = (ImageView) findViewById(R.id.delete);
    selectLayout = (LinearLayout) findViewById(R.id.select_layout);
    bottomLine = findViewById(R.id.line_bottom);
    scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
    scrollViewLayout = (LinearLayout) findViewById(R.id.scrollView_layout);

    selectTipsText = (TextView) findViewById(R.id.select_tips);
    selectNextButton = (RippleTextView) findViewById(R.id.select_next);
    selectCountText = (TextView) findViewById(R.id.select_count);
    FontUtils.applyBodyFont(selectNextButton);

    // Formatted with maxSelectCount, which is 1 here for the edit entrance because handleIntent
    // already ran.
    selectTipsText.setText(getString(R.string.album_select_photos_tips, maxSelectCount));
    // Collage, lock and edit selection, and template, lock-background and multi-collage selection,
    // show the panel and its bottom line; other select modes hide both, show the back button and
    // hide settings. Plain browsing keeps the layout's defaults.
    if (isSelectCollageMode() || isLockSelectMode() || isEditSelectMode()) {
      selectLayout.setVisibility(View.VISIBLE);
      bottomLine.setVisibility(View.VISIBLE);

      if (isLockSelectMode()) {
        selectNextButton.setText(R.string.set_custom_lock_background);
      }
    } else if (isCollageSelectMode() || isLockBackgroundMode() || isCollageMultiMode()) {
      selectLayout.setVisibility(View.VISIBLE);
      bottomLine.setVisibility(View.VISIBLE);

      if (isLockBackgroundMode()) {
        selectNextButton.setText(R.string.set_custom_lock_background);
      }
    } else if (isSelectMode() || isAnimateSelectMode() || isCutoutSelectMode()) {
      selectLayout.setVisibility(View.GONE);
      bottomLine.setVisibility(View.GONE);
      backButton.setVisibility(View.VISIBLE);
      backButton.setColorFilter(defaultColor);
      settingsButton.setVisibility(View.GONE);
    }

    selectDeleteAllButton = (RippleTextView) findViewById(R.id.select_delete_all);
    FontUtils.applyTitleFont(selectDeleteAllButton);

    myAlbumView = (TextView) findViewById(R.id.my_album);
    otherAlbumView = (TextView) findViewById(R.id.other_album);
    secretVaultView = (TextView) findViewById(R.id.secret_vault);

    lineLayout = findViewById(R.id.line_layout);

    // Created before currentTab is read from the intent below, so the listener's field
    // initialisers see TAB_LOCAL: movingForward starts true and lastOffset 0.
    pageListener = new PageChangeListener();
    viewPager.setOnPageChangeListener(pageListener);

    selectedColor = getResources().getColor(R.color.gallery_select_banner_selected_text_color);
    unselectedColor = getResources().getColor(R.color.gallery_select_banner_text_color);

    // All three pages receive the same "203" tutorial bean and funType.
    TutorialLocalDataBean dataBean = TutorialManager.INSTANCE.getTutorial("203");
    MyAlbumPage myAlbumPage = MyAlbumPage.newInstance(funType,dataBean);
    OtherAlbumPage otherAlbumPage = OtherAlbumPage.newInstance(funType,dataBean);
    secretVaultPage = SecretVaultPage.newInstance(funType,dataBean);

    // Each page reports selection and page-state events to the same two listener objects defined
    // further down.
    myAlbumPage.setListeners(selectionListener, galleryPageListener);
    otherAlbumPage.setListeners(selectionListener, galleryPageListener);
    secretVaultPage.setListeners(selectionListener, galleryPageListener);

    // The add order must match TAB_LOCAL, TAB_SYSTEM and TAB_SECRET, since every handler looks
    // pages up by those indexes.
    pageFragments = new ArrayList<>();
    pageFragments.add(myAlbumPage);
    pageFragments.add(otherAlbumPage);
    pageFragments.add(secretVaultPage);

    visiblePages = new ArrayList<>();
    visiblePages.add(myAlbumPage);
    visiblePages.add(otherAlbumPage);
    // The vault page is appended last, so the first two visible positions always match the first
    // two tab indexes.
    if (!AppSettings.INSTANCE.isSecretVaultHidden()) {
      visiblePages.add(secretVaultPage);
    }

    pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), visiblePages);
    // One less than the adapter's page count, so from any position the remaining pages stay
    // loaded.
    viewPager.setOffscreenPageLimit(pagerAdapter.getPageCount() - 1);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCanScroll(true);
    // Pads by the bottom bar height so the last rows are not hidden behind the panel.
    viewPager.setPadding(0, 0, 0, bottomBarHeight);

    Intent intent = getIntent();
    currentTab = intent.getIntExtra("type", TAB_LOCAL);
    withData = intent.getBooleanExtra("with_data", false);
    // A single BitmapBean parcel is copied field by field into a ThumbnailBean; a missing parcel
    // turns withData off again.
    if (withData) {
      thumbnailList = new ArrayList<ThumbnailBean>(1);

      BitmapBean bean = intent.getParcelableExtra("data");
      if (bean != null) {
        ThumbnailBean tmpBean = new ThumbnailBean();
        tmpBean.setUri(bean.uri);
        tmpBean.setType(bean.type);
        tmpBean.setDate(bean.date);
        tmpBean.setPath(bean.path);
        tmpBean.setTime(bean.time);
        thumbnailList.add(tmpBean);
      } else {
        withData = false;
        thumbnailList = null;
      }
    }
    // hasSelection starts true, so this first call with an empty selection takes the collapse
    // branch: the strip hides and bottomPadding becomes the bar height.
    updateSelectPanel();
    FontUtils.applyTitleFont(myAlbumView, otherAlbumView, secretVaultView, titleView);
    FontUtils.applyBodyFont(numText, selectTipsText);

    // Its effective work is updateTitleForPage for the current tab, which sets the title, tab
    // colours and settings icon.
    refreshThumbnailRow();
        // Each guide dialog shows until dismissed once, because the dismiss callback stores false
        // under its preference key.
        if (PrefHelper.getDefault().getBoolean("guide_animate", true)
                && isAnimateSelectMode()) {
          guideDialog.bindData(TutorialManager.INSTANCE.getTutorial("208"));
          guideDialog.show();
          guideDialog.setListener(this::dismissAnimateGuide);
        }

    if (PrefHelper.getDefault().getBoolean("guide_cutout", true)
            && isCutoutSelectMode()) {
      guideDialog.bindData(TutorialManager.INSTANCE.getTutorial("209"));
      guideDialog.show();
      guideDialog.setListener(this::dismissCutoutGuide);
    }
  }

  private PrefHelper preferences;
  /**
   * Writes are asynchronous, so the flag may not be on disk yet if the process ends at once.
   */
  private void dismissAnimateGuide() {
    preferences.putBooleanAsync("guide_animate", false);
  }

  private void dismissCutoutGuide() {
    preferences.putBooleanAsync("guide_cutout", false);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (toPrivateAlbum) {
      redDot.setVisibility(View.GONE);
      navigateTo(TAB_SECRET);
      PrefHelper.getDefault().putBooleanAsync("album_new_tag", false);
      secretVaultView.post(() -> {
        selectFolderPage();
      });
    }
  }

  private void selectFolderPage() {
    pageListener.scrollIndicatorTo(TAB_SECRET);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // A new intent from the main entrance first empties the current selection, then re-reads the
    // mode; getIntent still returns the first intent, so onStart's overlay check uses that one.
    super.onNewIntent(intent);
    entranceMain = intent.getStringExtra("entrance_main");
    if (TextUtils.equals(entranceMain, "main")) {
      clearSelection();
    }
    handleIntent(intent);
    updateSecretVaultOverlay(intent);
  }

  @OnClick(R.id.num_layout)
  void onNumLayoutClicked() {
    resetPageSelections();
    inSelectMode = !inSelectMode;
    setPageAllChecked(inSelectMode);
  }

  @OnClick(R.id.back)
  void onBackBtnClicked() {
    if (!pageFragments.get(currentTab).onBackClicked(backButton)) {
      finish();
    }
  }

  @OnClick(R.id.cancel)
  void onCancelBtnClicked() {
    pageFragments.get(currentTab).onCancelClicked(cancelButton);
  }

  @OnClick(R.id.share)
  void onShareBtnClicked() {
    pageFragments.get(currentTab).onShareClicked(shareButton);
  }

  @OnClick(R.id.hide)
  void onHideBtnClicked() {
    pageFragments.get(currentTab).onHideClicked();
  }

  @OnClick(R.id.delete)
  void onDeleteBtnClicked() {
    resetPageSelections();
    pageFragments.get(currentTab).onDeleteClicked(deleteButton);
  }

  @OnClick(R.id.my_album)
  void onAlbumBtnClicked() {
    if (currentTab != TAB_LOCAL) {
      navigateTo(TAB_LOCAL);
    }
  }

  @OnClick(R.id.btn_crown)
  void onAlbumBtnCrown() {
    BillingActivity.start(GalleryActivity.this,"gallery-crown");
  }

  @OnClick(R.id.btn_settings)
  void onAlbumBtnSettins() {
    if (currentTab == TAB_SYSTEM
            && ((OtherAlbumPage) pageFragments.get(TAB_SYSTEM)).getFolderState() == 1) {
      pageFragments.get(currentTab).onBackClicked(backButton);
    } else if (currentTab == TAB_SECRET
            && ((SecretVaultPage) pageFragments.get(TAB_SECRET)).getState() == 3) {
      pageFragments.get(currentTab).onBackClicked(backButton);
    } else {
      SettingsActivity.start(this);
      overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }
  }

  @OnClick(R.id.other_album)
  void onOtherAlbumBtnClicked() {
    if (currentTab != TAB_SYSTEM) {
      resetPageSelections();
      navigateTo(TAB_SYSTEM);
    }
  }


  @OnClick(R.id.secret_vault)
  void onSecretVaultBtnClicked() {
    if (PrefHelper.getDefault().getBoolean("album_new_tag", true)) {
      guideDialog.bindData(TutorialManager.INSTANCE.getTutorial("204"));
      guideDialog.show();
      guideDialog.setListener(this::dismissSecretVaultTag);
    }
    redDot.setVisibility(View.GONE);
    if (currentTab != TAB_SECRET) {
      navigateTo(TAB_SECRET);
    }
  }
  private void dismissSecretVaultTag() {
    preferences.putBooleanAsync("album_new_tag", false);
  }

  /**
   * Does nothing when the pager or panel is missing or the visibility is already the same. Showing
   * resets the translation a swipe may have applied and restores the pager padding from
   * bottomPadding.
   */
  public void setSelectPanelVisibility(int visibility) {
    if (viewPager == null || selectLayout == null) {
      return;
    }
    if (selectLayout.getVisibility() == visibility) {
      return;
    }
    if (visibility == View.VISIBLE) {
      selectLayout.setTranslationY(0);
      viewPager.setPadding(0, 0, 0, bottomPadding);
    } else {
      viewPager.setPadding(0, 0, 0, 0);
    }
    selectLayout.setVisibility(visibility);
  }

  @OnClick(R.id.select_next)
  void onSelectNextBtnClicked() {
    // Needs at least one pick; the hand-off runs after the interstitial through runAfterAd, and
    // the target depends on the mode.
    if (selectedBitmaps != null && selectedBitmaps.size() > 0) {
      runAfterAd(new ThreadTask(1) {
        @Override
        public void run() {
          if (isCollageMultiMode()) {
            if (TextUtils.isEmpty(collageName)) {
              CollageActivity.start(GalleryActivity.this, selectedBitmaps, REQUEST_SELECT_COLLAGE
                      , entranceMain,funType);

            }
            else {
              // Short selections are padded with the last pick. Example: collageCount 4 with picks
              // a and b loops for 2 and 3, giving a, b, b, b.
              if(selectedBitmaps.size() == collageCount) {
                CollageActivity.start(GalleryActivity.this, selectedBitmaps, collageName,
                        REQUEST_SELECT_COLLAGE, entranceMain,funType);
              }else{
                //图片的个数不够collageCount时用最后一张补足
                BitmapBean lastBean = selectedBitmaps.get(selectedBitmaps.size() - 1);
                ArrayList<BitmapBean> realPictureList = new ArrayList<>(collageCount);

                realPictureList.addAll(selectedBitmaps);
                for(int i=selectedBitmaps.size(); i<collageCount;i++){
                  realPictureList.add(lastBean);
                }

                CollageActivity.start(GalleryActivity.this, realPictureList, collageName,
                        REQUEST_SELECT_COLLAGE, entranceMain,funType);
              }

            }
          } else if (isCollageSelectMode()) {
          } else if (isEditSelectMode()) {
            // Edit mode limits selection to one item, so only the first path is passed on.
            PlaceSignsActivity.start(GalleryActivity.this, selectedBitmaps.get(0).path);
          } else if(isLockBackgroundMode()){
            // Lock-background picks go back inside the launching intent, as a bundle under
            // "images" that itself holds the list under "images".
            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("images", selectedBitmaps);
            intent.putExtra("images",bundle);
            setResult(RESULT_OK, intent);
            finish();
          } else{
            // A non-null customTag selects the tagged collage start with collageSource; otherwise
            // the plain collage start with entranceMain is used.
            if (customTag != null) {
              CollageActivity.start(GalleryActivity.this, selectedBitmaps, customTag,
                      collageSource, REQUEST_COLLAGE,funType);
            } else {
              CollageActivity.start(GalleryActivity.this, selectedBitmaps, REQUEST_COLLAGE,entranceMain,funType);
            }
          }
        }
      });
    } else {
      ToastUtils.INSTANCE.show(getResources().getString(R.string.at_least_one_photo));
    }
  }

  public void runAfterAd(ThreadTask runnable) {
    // With no helper, or when showAd returns false, the task runs at once; when showAd returns
    // true the task goes to the ad helper instead.
    if (adHelper == null || !adHelper.showAd(runnable, "gallery")) {
      runnable.execute();
    }
  }

  /**
   * Starts true so the first updateSelectPanel call with nothing picked collapses the strip.
   */
  private boolean hasSelection = true;
  /**
   * Pager bottom padding used while the strip holds picks; the bar height of 70 dp is used when it
   * is empty.
   */
  private int selectedHeight = DensityUtils.dpToPx(169.0F);
  private int bottomPadding;

  /**
   * Writes the count, shows delete-all only from two picks, and expands or collapses the strip
   * only on the edge between empty and non-empty. Example: going from 0 to 1 pick slides the strip
   * in and pads by selectedHeight; going from 3 to 2 changes only the count text.
   */
  private void updateSelectPanel() {
    if (selectedBitmaps == null) {
      return;
    }
    final int size = selectedBitmaps.size();
    if (selectCountText != null) {
      selectCountText.setText("" + size);
    }

    if (size < 2) {
      if (selectDeleteAllButton != null && selectDeleteAllButton.getVisibility() == View.VISIBLE) {
        selectDeleteAllButton.setVisibility(View.GONE);
      }
    } else if (selectDeleteAllButton != null) {
      selectDeleteAllButton.setVisibility(View.VISIBLE);
    }
    if (size > 0) {
      if (!hasSelection) {
        bottomPadding = selectedHeight;
        hasSelection = true;
        scrollView.setVisibility(View.VISIBLE);

        selectNextButton.setBackgroundResource(R.drawable.default_button_bg);
        selectCountText.setBackgroundResource(R.drawable.circle_button_bg);

        scrollView.startAnimation(getSlideAnimation(true));

        if (selectLayout != null) {
          selectLayout.setVisibility(View.VISIBLE);
        }

        viewPager.setPadding(0, 0, 0, bottomPadding);
      }
    } else {
      if (hasSelection) {
        bottomPadding = bottomBarHeight;
        hasSelection = false;
        selectNextButton.setBackgroundResource(R.drawable.default_button_notselect_bg);
        selectCountText.setBackgroundResource(R.drawable.circle_button_noselect_bg);

        scrollView.startAnimation(getSlideAnimation(false));
        scrollView.setVisibility(View.GONE);

        viewPager.setPadding(0, 0, 0, bottomPadding);
      }
    }
  }

  private Animation[] slideAnimations;

  public Animation getSlideAnimation(boolean slideStatus) {
    // Keeps one bottom-in and one bottom-out animation, loaded on first use; reset rewinds a
    // cached one so startAnimation plays it from the beginning.
    if (null == slideAnimations) {
      slideAnimations = new Animation[]{null, null};
    }

    Animation animation = null;
    if (slideStatus) {
      if (null == slideAnimations[0]) {
        animation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        slideAnimations[0] = animation;
      } else {
        slideAnimations[0].reset();
        animation = slideAnimations[0];
      }
    } else {
      if (null == slideAnimations[1]) {
        animation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        slideAnimations[1] = animation;
      } else {
        slideAnimations[1].reset();
        animation = slideAnimations[1];
      }
    }

    return animation;
  }

  @OnClick(R.id.select_delete_all)
  void onSelectDeleteAllBtnClick() {
    if (selectedBitmaps != null && selectedBitmaps.size() > 0) {
      selectedBitmaps.clear();

      scrollViewLayout.removeAllViews();
      selectDeleteAllButton.setVisibility(View.GONE);

      for (SelectedImage image : selectedItems) {
        image.thumbnailBean.setSelectCount(0);
      }
    }
    if (pageFragments != null && pageFragments.get(0) != null && pageFragments.get(0).getAdapter() != null) {
      pageFragments.get(0).onCleared();
    }
    if (pageFragments != null && pageFragments.get(1) != null && pageFragments.get(1).getAdapter() != null) {
      pageFragments.get(1).onCleared();
    }
    if (pageFragments != null && pageFragments.get(2) != null && pageFragments.get(2).getAdapter() != null) {
      pageFragments.get(2).onCleared();
    }
    updateSelectPanel();
  }

  private void resetPageSelections() {
    ((MyAlbumPage) pageFragments.get(TAB_LOCAL)).resetSelection();
    ((OtherAlbumPage) pageFragments.get(TAB_SYSTEM)).resetSelection();
    ((SecretVaultPage) pageFragments.get(TAB_SECRET)).resetSelection();
  }

  public void dismissAdapterSelection(ListGridAdapter adapter) {
    // Both overloads clear the activity flag along with the adapter's own select mode.
    inSelectMode = false;

    adapter.setSelectMode(false);
  }

  public void dismissAdapterSelection(FolderListAdapter adapter) {
    inSelectMode = false;

    adapter.setSelectMode(false);
  }

  private void setPageAllChecked(boolean checked) {
    // On the other-album tab the page's selectAll runs, and because the next test is a separate
    // if, the else branch also applies setAllChecked through the page adapter.
    if (currentTab == TAB_SYSTEM) {
      ((OtherAlbumPage) pageFragments.get(TAB_SYSTEM)).selectAll(checked);
    }
    if (currentTab == TAB_SECRET) {
      ((SecretVaultPage) pageFragments.get(TAB_SECRET)).selectAll(checked);
    } else {
      ListGridAdapter adapter = pageFragments.get(currentTab).getAdapter();

      if (adapter != null) {
        adapter.setAllChecked(checked);
      }
    }
  }

  private boolean canReadExternalStorage() {
    // Any exception while resolving the storage root counts as unreadable.
    try {
      String path = Environment.getExternalStorageDirectory().getAbsolutePath();

      File file = new File(path);
      return file.canRead();
    } catch (Throwable t) {
      return false;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (!permissionHelper.hasPermissions(this, storagePermissions)) {
      requestStoragePermission();
    } else {
      // With the permissions granted but the storage root still unreadable on API 23 or lower, the
      // app settings dialog is offered.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && !canReadExternalStorage()) {
        permissionHelper.showAppSettingsDialog(this);
      }
    }
    todayTitle = getString(R.string.today);
    yesterdayTitle = getString(R.string.yesterday);
    thisMonthTitle = getString(R.string.this_month);

    // The static labels are also section keys in the pages map, so they must match the titles
    // placed in the headers.
    todayLabel = todayTitle;
    yesterdayLabel = yesterdayTitle;
    thisMonthLabel = thisMonthTitle;

    // Loads even before permission is granted; onPermissionsGranted loads the page again after a
    // grant.
    pageFragments.get(currentTab).loadData();

    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    if (secondDialog != null && secondDialog.isShowing()) {
      secondDialog.dismiss();
    }

    checkBillingState();
    updateSecretVaultOverlay(getIntent());
  }

  private void checkBillingState() {
    System.currentTimeMillis();
    // Reconnects only in billing mode 1 when the billing manager reports no connection.
    if (AppConfig.INSTANCE.getBillingMode() == 1 && !BillingManager.INSTANCE.isConnected()) {
      BillingManager.INSTANCE.ensureConnected();
    }
  }

  private void updateSecretVaultOverlay(Intent intent) {
    // Skipped for the animate, cutout and change-image entrances. The guide is attached at most
    // once per activity, because guideAttached is never cleared; later calls hide it.
    if (!isAnimateSelectMode() && !isCutoutSelectMode()
            && !INTENT_ACTION_CHANGE_IMAGE_TO_COLLAGE.equals(intent.getAction())) {
      if (intent != null) {
        secretVaultSetting = intent.getBooleanExtra("form_secret_vault_setting", false);
      }
      if (secretVaultSetting && !guideAttached) {
        guideAttached = true;
        secretVaultGuideView =
                SecretVaultGuideHelper.showGuide(this, guideLayout);
      } else {
        SecretVaultGuideHelper.hideGuide(this, guideLayout);
      }
    }
  }



  private void requestStoragePermission() {
    // Request code 1 with the storage rationale; the helper reports back through
    // onPermissionsGranted or onPermissionsDenied.
    permissionHelper.requestPermissions(this, getResources().getString(R.string.tips_ration_storate),
            1, storagePermissions);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
          int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    pageFragments.get(currentTab).loadData();
    if (permissionHelper.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
      StoreManager.getInstance().initStorage();
    }
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    // After a permanent denial no prompt can appear, so the user is sent to app settings instead.
    if (permissionHelper.somePermissionPermanentlyDenied((Object) this, storagePermissions)) {
      permissionHelper.showAppSettingsDialog(this);
    }
  }

  private static final String ACTION_REFRESH_GALLERY = "action_refresh_gallery";

  /** Sent by the code that changes media, so an open gallery reloads its tabs. */
  public static void sendRefresh(Context context) {
    context.sendBroadcast(new Intent(ACTION_REFRESH_GALLERY).setPackage(context.getPackageName()));
  }


  private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(ScreenStatusBroadcastReceiver.getScreenStatusAction())) {
        return;
      }
      if (intent.getAction().equals(ACTION_REFRESH_GALLERY)) {
        galleryPageListener.onRefreshPage(TAB_LOCAL);
        galleryPageListener.onRefreshPage(TAB_SYSTEM);
        galleryPageListener.onRefreshPage(TAB_SECRET);
      }
    }
  };
  private GalleryActivity.ScreenStateReceiver screenReceiver;
  private int bottomBarHeight = DensityUtils.dpToPx(70.0F);
  private ImageView crownButton;
  private View redDot;
  private boolean showCrown = false;

  /**
   * 屏幕状态的监听
   */

  private class ScreenStateReceiver extends BroadcastReceiver {


    /**
     * Forwards screen-off and user-present to StoreManager; other actions are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        StoreManager.getInstance().onScreenOff();
      } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
        StoreManager.getInstance().onUserPresent();
      }
    }
  }

  private void initPageTabs() {
  }

  @Override
  public void finish() {
    super.finish();
  }


  /**
   * Moves the tab underline (lineLayout) in proportion to the pager scroll and snaps it to
   * currentTab when scrolling stops. lastOffset of -1 marks a fresh snap, so the next callback
   * only records the offset.
   */
  class PageChangeListener implements ViewPager.OnPageChangeListener {
    int currentPage = currentTab;
    boolean isDragging = false;
    boolean movingForward = currentTab == TAB_LOCAL;

    int lastOffset = 0;

    public PageChangeListener() {
      if (!movingForward) {
        // When the first tab is not the starting one, the last offset starts at the full screen
        // width.
        lastOffset = ScreenSize.WIDTH;
      }
    }

    @Override
    public void onPageSelected(int position) {
      if (position != currentTab) {
        currentPage = position;
        switchPageSilently(currentPage);
      }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // Direction is only tracked during a user drag and after a recorded offset.
      if (isDragging && lastOffset != -1) {
        if (lastOffset > positionOffsetPixels) {
          movingForward = false;
        } else if (lastOffset < positionOffsetPixels) {
          movingForward = true;
        }
      }

      // A zero pixel offset means the pager rests on a page, so the underline is left for
      // scrollIndicatorTo.
      if (lastOffset != -1 && positionOffsetPixels != 0) {
        int[] l = new int[2];
        otherAlbumView.getLocationInWindow(l);
        // Ratio of underline travel to page scroll. With the other tab at x =
        // 400, marginLeft 40 and a 1080 px screen it is 0.333. Half a swipe of 540 px then moves
        // the underline 180 px.
        float underlineRatio = (l[0] - marginLeft) / DensityUtils.getScreenWidth();
        // Position is the left page of the scroll: from tab 0 the underline starts at 0, from tab
        // 1 at the other tab's position, and from tab 2 at the vault tab's position.
        if (position == 0) {
          lineLayout.scrollTo((int) (-positionOffsetPixels * underlineRatio), 0);
        } else if (position == 1) {
          lineLayout.scrollTo(-l[0] + (int) marginLeft + (int) (-positionOffsetPixels * underlineRatio), 0);
          if (!AppConfig.INSTANCE.isSelectPanelFixed()) {
            // While moving past the second page, the panel slides down by its height times the
            // offset, unless config fixes it.
            selectLayout.setTranslationY(selectLayout.getHeight() * positionOffset);
            viewPager.setPadding(0, 0, 0, 0);
          }
        } else if (position == 2) {
          secretVaultView.getLocationInWindow(l);
          lineLayout.scrollTo(-l[0] + (int) (-positionOffsetPixels * underlineRatio), 0);
        }
      }
      lastOffset = positionOffsetPixels;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      // Reaching idle snaps the underline to currentTab, clearing any drift from partial drags.
      if (state == ViewPager.SCROLL_STATE_DRAGGING) {
        isDragging = true;
      } else {
        isDragging = false;
      }
      if (state == ViewPager.SCROLL_STATE_IDLE) {
        scrollIndicatorTo(currentTab);
      }
    }

    /**
     * A negative scrollTo x moves the content right. Example: the other tab at window x = 400 with
     * marginLeft 40 gives scrollTo(-360, 0), placing the underline 360 px to the right. Pages
     * outside 0 to 2 change nothing.
     */
    public void scrollIndicatorTo(int page) {
      if (page == 0) {
        currentPage = TAB_LOCAL;
        lineLayout.scrollTo(0, 0);
        lastOffset = -1;
      } else if (page == 1) {
        currentPage = TAB_SYSTEM;
        int[] l = new int[2];
        otherAlbumView.getLocationInWindow(l);
        lineLayout.scrollTo(-l[0] + (int) (marginLeft), 0);
        lastOffset = -1;
      } else if (page == 2) {
        currentPage = TAB_SECRET;
        int[] l = new int[2];
        secretVaultView.getLocationInWindow(l);
        lineLayout.scrollTo(-l[0] + (int) (marginLeft), 0);
        lastOffset = -1;
      }
    }
  }

  /**
   * Called with page states: 0 and 1 are the other-album folder list and an opened folder, 2 and 3
   * the vault's list and its inner state; state 3 leaves the title as it is.
   */
  public void updateSettingsIcon(int state, int folderIndex) {
    if (state == 0) {
      titleView.setText(R.string.other_gallery);
      shareButton.setVisibility(View.GONE);
      updateSettingsButton(TAB_SYSTEM, state);
    } else if (state == 1) {
      shareButton.setVisibility(View.VISIBLE);
      OtherAlbumPage page = (OtherAlbumPage) pageFragments.get(TAB_SYSTEM);
      titleView.setText(page.getFolderName(folderIndex));
      updateSettingsButton(TAB_SYSTEM, state);
    } else if (state == 2) {
      titleView.setText(R.string.secret_vault);
      shareButton.setVisibility(View.GONE);
      updateSettingsButton(TAB_SECRET, state);
    } else if (state == 3) {
      shareButton.setVisibility(View.VISIBLE);
      SecretVaultPage page = (SecretVaultPage) pageFragments.get(TAB_SECRET);
      updateSettingsButton(TAB_SECRET, state);
    }
  }

  private void updateSettingsButton(int tab, int state) {
    // The back-arrow icon goes with (TAB_SYSTEM, 1) and (TAB_SECRET, 3), the same cases in which
    // the settings click calls onBackClicked; every other pair gets the gear.
    if (tab == TAB_SYSTEM && state == 1) {
      settingsButton.setImageResource(R.drawable.guide_icon_black_back);
      settingsButton.setColorFilter(defaultColor);
    } else if (tab == TAB_SYSTEM && state == 0) {
      settingsButton.setImageResource(R.drawable.icon_setting);
      settingsButton.setColorFilter(defaultColor);
    } else if (tab == TAB_SECRET && state == 3) {
      settingsButton.setImageResource(R.drawable.guide_icon_black_back);
      settingsButton.setColorFilter(defaultColor);
    } else {
      settingsButton.setImageResource(R.drawable.icon_setting);
      settingsButton.setColorFilter(defaultColor);
    }
  }

  private GallerySelectionListener selectionListener = new GallerySelectionListener() {

    @Override
    public void onCheckModeChanged(boolean checkMode) {
      // Check mode swaps the normal top panel for the checked one; the hide action is not offered
      // on the vault tab.
      if (checkMode) {
        topPanel.setVisibility(View.INVISIBLE);
        checkedTopPanel.setVisibility(View.VISIBLE);
        findViewById(R.id.hide).setVisibility(currentTab == TAB_SECRET ? View.GONE : View.VISIBLE);
      } else {
        topPanel.setVisibility(View.VISIBLE);
        checkedTopPanel.setVisibility(View.GONE);
      }
    }

    @Override
    public void onHiddenCountChanged(boolean locked, int pendingCount) {
      hiddenCount = pendingCount;
    }

    @Override
    public void onCheckedCountChanged(boolean checkMode, int visibleSelectedCount) {
      selectedCount = visibleSelectedCount;
      // Shown as selected over the page's item count, for example "3/42".
      numText.setText(visibleSelectedCount + "/" +
              pageFragments.get(currentTab).getItemCount());

      // Zero checked items disables delete, and share where it is shown, then leaves select mode;
      // share is only toggled in content views: the local tab, an opened folder (state 1) and
      // vault state 3.
      if (currentTab == TAB_LOCAL) {
        if (visibleSelectedCount == 0) {
          shareButton.setAlpha(0.6f);
          shareButton.setEnabled(false);
          deleteButton.setAlpha(0.6f);
          deleteButton.setEnabled(false);
          ListGridAdapter adapter = pageFragments.get(currentTab).getAdapter();
          if (adapter != null) {
            dismissAdapterSelection(adapter);
          }
        } else {
          shareButton.setAlpha(1.0f);
          deleteButton.setAlpha(1.0f);
          shareButton.setEnabled(true);
          deleteButton.setEnabled(true);
        }
      } else if (currentTab == TAB_SYSTEM) {
        OtherAlbumPage page = (OtherAlbumPage) pageFragments.get(currentTab);
        if (page.getFolderState() == 1) {
          if (visibleSelectedCount == 0) {
            shareButton.setAlpha(0.6f);
            shareButton.setEnabled(false);
            deleteButton.setAlpha(0.6f);
            deleteButton.setEnabled(false);
            page.exitSelectMode();
          } else {
            shareButton.setAlpha(1.0f);
            deleteButton.setAlpha(1.0f);
            shareButton.setEnabled(true);
            deleteButton.setEnabled(true);
          }
        } else {
          if (visibleSelectedCount == 0) {
            deleteButton.setAlpha(0.6f);
            deleteButton.setEnabled(false);
            page.exitSelectMode();
          } else {
            deleteButton.setAlpha(1.0f);
            deleteButton.setEnabled(true);
          }
        }
      } else if (currentTab == TAB_SECRET) {
        SecretVaultPage page = (SecretVaultPage) pageFragments.get(currentTab);
        if (page.getState() == 3) {
          if (visibleSelectedCount == 0) {
            shareButton.setAlpha(0.6f);
            shareButton.setEnabled(false);
            deleteButton.setAlpha(0.6f);
            deleteButton.setEnabled(false);
            page.exitSelectMode();
          } else {
            shareButton.setAlpha(1.0f);
            deleteButton.setAlpha(1.0f);
            shareButton.setEnabled(true);
            deleteButton.setEnabled(true);
          }
        } else {
          if (visibleSelectedCount == 0) {
            deleteButton.setAlpha(0.6f);
            deleteButton.setEnabled(false);
            page.exitSelectMode();
          } else {
            deleteButton.setAlpha(1.0f);
            deleteButton.setEnabled(true);
          }
        }
      }
    }

    @Override
    public void onAllCheckedChanged(boolean allChecked) {
      // Keeps the count-area toggle in step when a page reports that all or not all items are
      // checked.
      inSelectMode = allChecked;
    }
  };

  private GalleryPageListener galleryPageListener = new GalleryPageListener() {

    @Override
    public void onPageStateChanged(int tab) {
      // Re-running navigateTo for the current tab refreshes title, tab colours and settings icon
      // after a page changes its state.
      if (tab == currentTab) {
        navigateTo(currentTab);
      }
    }

    @Override
    public void onRefreshPage(int tab) {
      // The other-album page reloads files inside an opened folder and folders otherwise; since
      // the second test is a separate if, its else branch then also calls refresh(true) for this
      // tab.
      if (tab == TAB_SYSTEM) {
        OtherAlbumPage page = (OtherAlbumPage) pageFragments.get(TAB_SYSTEM);
        if (page.getFolderState() == 1) {
          page.refreshFiles(true);
        } else {
          page.refresh(true);
        }
      }
      if (tab == TAB_SECRET) {
        SecretVaultPage page = (SecretVaultPage) pageFragments.get(TAB_SECRET);
        // The vault page is not refreshed while in state 3.
        if (page.getState() != 3) {
          page.refresh(true);
        }
      } else {
        pageFragments.get(tab).refresh(true);
      }
    }
  };

  public void navigateTo(int index) {
    // Drops any selection on every page, moves the underline and shows the page without animation.
    // currentTab is set before setCurrentItem so onPageSelected ignores the resulting callback;
    // indexes outside 0 to 2 only clear the selection and move nothing.
    ListGridAdapter adapter = pageFragments.get(currentTab).getAdapter();

    if (adapter != null) {
      dismissAdapterSelection(adapter);
    }
    ((OtherAlbumPage) pageFragments.get(TAB_SYSTEM)).exitSelectMode();
    ((SecretVaultPage) pageFragments.get(TAB_SECRET)).exitSelectMode();

    pageListener.scrollIndicatorTo(index);
    if(index == TAB_LOCAL){
      currentTab = TAB_LOCAL;
      viewPager.setCurrentItem(currentTab, false);
      pageFragments.get(currentTab).onPageSelected();
      updateTitleForPage(index);
    } else if(index == TAB_SYSTEM){
      currentTab = TAB_SYSTEM;
      viewPager.setCurrentItem(currentTab, false);
      pageFragments.get(currentTab).onPageSelected();
      updateTitleForPage(index);
    }else if(index == TAB_SECRET){
      currentTab = TAB_SECRET;
      viewPager.setCurrentItem(currentTab, false);
      pageFragments.get(currentTab).onPageSelected();
      updateTitleForPage(index);
    }

  }

  private void switchPageSilently(int index) {
    // Same bookkeeping as navigateTo but without moving the pager or the underline, for use when a
    // swipe has already moved them.
    ListGridAdapter adapter = pageFragments.get(currentTab).getAdapter();

    if (adapter != null) {
      dismissAdapterSelection(adapter);
    }
    ((OtherAlbumPage) pageFragments.get(TAB_SYSTEM)).exitSelectMode();
    ((SecretVaultPage) pageFragments.get(TAB_SECRET)).exitSelectMode();

    if (index == TAB_LOCAL) {
      currentTab = TAB_LOCAL;
      pageFragments.get(currentTab).onPageSelected();
      updateTitleForPage(index);
    } else if (index == TAB_SYSTEM) {
      currentTab = TAB_SYSTEM;
      pageFragments.get(currentTab).onPageSelected();
      updateTitleForPage(index);
    } else if (index == TAB_SECRET) {
      currentTab = TAB_SECRET;
      pageFragments.get(currentTab).onPageSelected();
      updateTitleForPage(index);
    }
  }

  private void updateTitleForPage(int index) {
    // Stays -1 on the local tab, so updateSettingsButton falls through to the gear icon.
    int folderState = -1;
    if (index == TAB_LOCAL) {
      titleView.setText(R.string.gallery);
      shareButton.setVisibility(View.VISIBLE);
      myAlbumView.setTextColor(selectedColor);
      otherAlbumView.setTextColor(unselectedColor);
      secretVaultView.setTextColor(unselectedColor);
    } else if (index == TAB_SYSTEM) {
      OtherAlbumPage page = (OtherAlbumPage) pageFragments.get(TAB_SYSTEM);
      folderState = page.getFolderState();
      if (folderState == 0) {
        titleView.setText(R.string.other_gallery);
        shareButton.setVisibility(View.GONE);
        myAlbumView.setTextColor(unselectedColor);
        otherAlbumView.setTextColor(selectedColor);
        secretVaultView.setTextColor(unselectedColor);
      } else if (folderState == 1) {
        // Inside an opened folder the title becomes that folder's name instead of the tab name.
        titleView.setText(page.getFolderName(page.getCurrentFolderIndex()));
        shareButton.setVisibility(View.VISIBLE);
        myAlbumView.setTextColor(unselectedColor);
        otherAlbumView.setTextColor(selectedColor);
        secretVaultView.setTextColor(unselectedColor);
      }
    } else if (index == TAB_SECRET) {
      folderState = ((SecretVaultPage) pageFragments.get(TAB_SECRET)).getState();
      if (folderState == 2) {
        titleView.setText(R.string.secret_vault);
        shareButton.setVisibility(View.GONE);
        myAlbumView.setTextColor(unselectedColor);
        otherAlbumView.setTextColor(unselectedColor);
        secretVaultView.setTextColor(selectedColor);
      } else if (folderState == 3) {
        shareButton.setVisibility(View.VISIBLE);
        myAlbumView.setTextColor(unselectedColor);
        otherAlbumView.setTextColor(unselectedColor);
        secretVaultView.setTextColor(selectedColor);
      }
    }
    updateSettingsButton(index, folderState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Edit results and code 10001 go to the current page; collage results with RESULT_OK close the
    // gallery, and so does code 107.
    if (requestCode == REQUEST_EDIT_PHOTO) {
      pageFragments.get(currentTab).onActivityResult(requestCode, resultCode, data);
    } else if (requestCode == 10001) {
      pageFragments.get(currentTab).onActivityResult(requestCode, resultCode, data);

    } else if (requestCode == REQUEST_COLLAGE && resultCode == RESULT_OK) {
      finish();
    } else if (requestCode == REQUEST_SELECT_COLLAGE && resultCode == RESULT_OK) {
      finish();
    } else if (requestCode == 107 && resultCode == RESULT_OK) {
      finish();
    }
  }

  /**
   * Links a picked BitmapBean to the ThumbnailBean whose select count is adjusted on removal;
   * position is used as an index into pageFragments when the pick is removed.
   */
  static class SelectedImage {
    BitmapBean bitmapBean;
    ThumbnailBean thumbnailBean;
    int position;

    public SelectedImage(BitmapBean bitmapBean, ThumbnailBean thumbnailBean, int position) {

      this.bitmapBean = bitmapBean;
      this.thumbnailBean = thumbnailBean;
      this.position = position;
    }
  }

  public void sendThumbnailToPage(ThumbnailBean thumbnailBean) {
    // The open counter is bumped before the page opens the item with REQUEST_EDIT_PHOTO, whose
    // result onActivityResult passes back to the current page.
    SaveCounter.setOpenCount(SaveCounter.getOpenCount() + 1);
    pageFragments.get(currentTab).openThumbnail(thumbnailBean, REQUEST_EDIT_PHOTO);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back first removes any guide overlay, then lets the current page consume it, and only then
    // falls back to the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (guideLayout != null && guideLayout.getChildCount() > 0) {
        guideLayout.removeAllViews();
        return true;
      }

      if (pageFragments.get(currentTab).handleKeyUp(keyCode, event)) {
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (mediaObserver == null) {
      // Any change under the image or video media URIs notifies all three pages, visible or not.
      mediaObserver = new ContentObserver(getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
          if(GalleryActivity.this.pageFragments != null) {
            for(BaseGalleryPage page: pageFragments){
              page.onMediaChanged();
            }
          }
        }
      };
      ContentResolver cr = getContentResolver();
      cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
      cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    // A vault-mode change is consumed once: the folder list is reloaded and the vault tab
    // re-evaluated with the title-click reveal undone. Index 1 of the visible pages is always the
    // other-album page, because the vault page is last.
    if (AppSettings.INSTANCE.isVaultModeChanged()) {
      AppSettings.INSTANCE.setVaultModeChanged(false);
        ((OtherAlbumPage) pagerAdapter.getPages().get(TAB_SYSTEM)).refreshFolders();
        secretVaultNeedHide = false;
        refreshSecretVaultTab();
    }

    // The panel is shown first and hidden again for the animate and cutout entrances, which hide
    // its controls as well.
    if (pageFragments != null) {
      setSelectPanelVisibility(View.VISIBLE);
      pageFragments.get(currentTab).onPageResume();
    }
    if(isAnimateSelectMode() || isCutoutSelectMode()){
      setSelectPanelVisibility(View.GONE);
      selectTipsText.setVisibility(View.GONE);
      selectCountText.setVisibility(View.GONE);
      selectNextButton.setVisibility(View.GONE);
    }else {
      setSelectPanelVisibility(View.VISIBLE);
      selectTipsText.setVisibility(View.VISIBLE);
      selectCountText.setVisibility(View.VISIBLE);
      selectNextButton.setVisibility(View.VISIBLE);
    }
  }

  public void refreshSecretVaultTab() {
    // The tab shows only when neither settings nor secretVaultNeedHide hides it; otherwise the
    // page leaves the adapter and, if it was showing, the view moves to the local tab.
    if (!AppSettings.INSTANCE.isSecretVaultHidden()&&!secretVaultNeedHide) {
      showSecretVaultTab(false);
    } else {
      redDot.setVisibility(View.GONE);
      secretVaultView.setVisibility(View.GONE);
      if (visiblePages != null && visiblePages.contains(secretVaultPage)) {
        visiblePages.remove(secretVaultPage);
        pagerAdapter.setPages(visiblePages);
        pagerAdapter.refresh();
        // Setting the adapter again makes the pager rebuild from the changed page list.
        viewPager.setAdapter(pagerAdapter);
      }
      if (currentTab == TAB_SECRET) {
        navigateTo(TAB_LOCAL);
      }
    }
  }

  /**
   * Re-adding the page also re-sets the adapter. force additionally switches to the vault tab,
   * once the pager's next layout has added the page.
   */
  private void showSecretVaultTab(boolean force) {
    // The tab label is shown even when the page is already in the visible list.
    secretVaultView.setVisibility(View.VISIBLE);
    if (visiblePages != null && !visiblePages.contains(secretVaultPage)) {
      visiblePages.add(secretVaultPage);
      pagerAdapter.setPages(visiblePages);
      pagerAdapter.refresh();
      viewPager.setAdapter(pagerAdapter);
    }
    if (force) {
      viewPager.post(() -> navigateTo(TAB_SECRET));
    }
  }

  public int getVisibleSelectedCount() {
    // Example: 5 checked with 2 pending hide gives 3.
    return selectedCount - hiddenCount;
  }

  public int getHiddenCount() {
    return hiddenCount;
  }

  public void refreshThumbnailRow() {
    int childCount = scrollViewLayout.getChildCount();
    for (int i = 0; i < childCount; i++) {
    }
    updateTitleForPage(currentTab);
  }


  public ArrayList<Object> buildSectionedList(ArrayList<ThumbnailBean> thumbnails,
                                              HashMap<String, Integer> pages, DateBean endDate,
                                              int columns) {
    // Same sectioning without ads, by passing an empty ad list.
    return buildSectionedListWithFlow(thumbnails, pages, endDate, columns, new ArrayList<>());
  }

  /**
   * @param flowList   信息流广告集合
   */
  public ArrayList<Object> buildSectionedListWithFlow(ArrayList<ThumbnailBean> thumbnails,
                                                      HashMap<String, Integer> pages, DateBean endDate,
                                                      int columns, List<FlowAdItem> flowList) {
    // Produces a flat list of DateTitleBean headers, row lists of at most columns items, and
    // standalone ads; pages receives each section's photo count, its inline ad count under the
    // "_ad" key, and 0 for each standalone ad key. Phases run today, yesterday, this week, then
    // months, in list order, so input is read as newest first.
    ArrayList<Object> sectionedList = new ArrayList<>();

    int length = thumbnails.size();
    //eq==0 返回空列表
    if (length == 0) {
      // An empty input returns an empty list and leaves pages untouched.
      return sectionedList;
    }

    ThumbnailBean thumbnail = thumbnails.get(0);
    DateBean startDate = new DateBean(thumbnail.getDate());
    // The caller's endDate is reset to now, so every comparison below is relative to the current
    // time.
    endDate.setTime(System.currentTimeMillis());

    // Yesterday is now minus 86,400,000 ms.
    DateBean yesterDayDate = new DateBean(endDate.getTime() - 24 * 60 * 60 * 1000L);

    // count is the 1-based section number, matched against each ad's section in fillSection.
    int count = 1;
    boolean hasTodayPhotos = false;
    boolean canParseNextWeek = false;
    int numberOfFlows = 0;

    //先解析是不是有广告要放到第一个
    FlowAdItem flowItem = getFlowItem(flowList, numberOfFlows);
    // A standalone ad for section 1 goes before the first header and is recorded under
    // "sponsored_0" with value 0.
    if (flowItem != null && flowItem.isStandalone() && flowItem.getPosition().getSection() - 1 == 0) {
      sectionedList.add(flowItem);
      pages.put(sponsoredTag + "_" + numberOfFlows, 0);
      numberOfFlows++;
    }

    // The first header is today, a weekday within 7 days, this month, or the month name, tested in
    // that order.
    if (startDate.isSameDay(endDate)) {
      sectionedList.add(new DateTitleBean(todayTitle, todayLabel));
      hasTodayPhotos = true;
    } else if (startDate.isWithinDays(endDate, 7)) {
      sectionedList.add(new DateTitleBean(startDate.getDayText()));
      canParseNextWeek = true;
    } else if (startDate.isSameMonth(endDate)) {
      sectionedList.add(new DateTitleBean(thisMonthTitle, thisMonthLabel));
    } else {
      sectionedList.add(new DateTitleBean(startDate.getMonthText()));
    }

    // Each section starts with a row holding its first photo; fillSection keeps filling the last
    // row of the list.
    ArrayList<ThumbnailBean> headList = new ArrayList<>();
    sectionedList.add(headList);
    headList.add(thumbnail);

    int i = 1;
    boolean canParseYesterday = false;
    boolean todayFinished = false;

    // fillSection returns the next photo index, the section's photo count, the next ad index and
    // the section's ad count.
    if (hasTodayPhotos) {
      int[] fillSection = fillSection(thumbnails, pages, startDate, columns, flowList,
              sectionedList, count, i, numberOfFlows, 1);
      i = fillSection[0];
      numberOfFlows = fillSection[2];
      pages.put(todayLabel, fillSection[1]);
      //保存每个日期对应的广告个数
      pages.put(todayLabel + "_" + adTag, fillSection[3]);
      // If photos remain, the next one opens a yesterday, weekday, this-month or month section; if
      // none remain, later phases are skipped.
      if (i < length) {
        thumbnail = thumbnails.get(i);
        startDate = new DateBean(thumbnail.getDate());
        if (startDate.isSameDay(yesterDayDate)) {
          sectionedList.add(new DateTitleBean(yesterdayTitle, yesterdayLabel));
          canParseYesterday = true;
        } else if (startDate.isWithinDays(endDate, 7)) {
          sectionedList.add(new DateTitleBean(startDate.getDayText()));
          canParseNextWeek = true;
        } else if (startDate.isSameMonth(endDate)) {
          sectionedList.add(new DateTitleBean(thisMonthTitle, thisMonthLabel));
        } else {
          sectionedList.add(new DateTitleBean(startDate.getMonthText()));
        }

        headList = new ArrayList<>();
        sectionedList.add(headList);
        headList.add(thumbnails.get(i));
        i++;
        count++;
      } else {
        todayFinished = true;
      }
    }


    boolean yesterdayFinished = false;
    // Yesterday is filled like today, and the next photo opens a weekday, this-month or month
    // section.
    if (canParseYesterday) {
      int[] results = fillSection(thumbnails, pages, startDate, columns, flowList,
              sectionedList, count, i, numberOfFlows, 1);
      i = results[0];
      numberOfFlows = results[2];
      pages.put(yesterdayLabel, results[1]);
      //保存每个日期对应的广告个数
      pages.put(yesterdayLabel + "_" + adTag, results[3]);
      if (i < length) {
        thumbnail = thumbnails.get(i);
        startDate = new DateBean(thumbnail.getDate());
        if (startDate.isWithinDays(endDate, 7)) {
          sectionedList.add(new DateTitleBean(startDate.getDayText()));
          canParseNextWeek = true;
        } else if (startDate.isSameMonth(endDate)) {
          sectionedList.add(new DateTitleBean(thisMonthTitle, thisMonthLabel));
        } else {
          sectionedList.add(new DateTitleBean(startDate.getMonthText()));
        }
        headList = new ArrayList<>();
        sectionedList.add(headList);
        headList.add(thumbnails.get(i));

        i++;
        count++;
      } else {
        yesterdayFinished = true;
      }
    }


    boolean weekFinished = false;
    // Each pass fills one day. A next photo within 7 days opens another weekday section and the
    // shared i++ steps past it; one outside opens a month section and breaks with weekFinished
    // false so the month loop continues.
    if (!yesterdayFinished && canParseNextWeek) {
      weekFinished = true;
      while (i < length) {
        int[] results = fillSection(thumbnails, pages, startDate, columns, flowList,
                sectionedList, count, i, numberOfFlows, 1);
        i = results[0];
        numberOfFlows = results[2];
        pages.put(startDate.getDayText(), results[1]);
        //保存每个日期对应的广告个数
        pages.put(startDate.getDayText() + "_" + adTag, results[3]);
        if (i < length) {
          thumbnail = thumbnails.get(i);
          startDate = new DateBean(thumbnail.getDate());
          if (!startDate.isWithinDays(endDate, 7)) {
            if (startDate.isSameMonth(endDate)) {
              sectionedList.add(new DateTitleBean(thisMonthTitle, thisMonthLabel));
            } else {
              sectionedList.add(new DateTitleBean(startDate.getMonthText()));
            }
            headList = new ArrayList<>();
            sectionedList.add(headList);
            headList.add(thumbnails.get(i));

            i++;
            count++;
            weekFinished = false;
            break;
          }
          sectionedList.add(new DateTitleBean(startDate.getDayText()));
          headList = new ArrayList<>();
          sectionedList.add(headList);
          headList.add(thumbnails.get(i));
          count++;
        }
        i++;
      }
    }

    // Month grouping runs when no earlier phase consumed the whole list, filling by same month
    // instead of same day.
    if (!todayFinished && !yesterdayFinished && !weekFinished) {
      while (i < length) {
        int[] results = fillSection(thumbnails, pages, startDate, columns, flowList, sectionedList,
                count, i, numberOfFlows, 2);
        i = results[0];
        numberOfFlows = results[2];
        String monthKey = startDate.isSameMonth(endDate) ? thisMonthLabel : startDate.getMonthText();
        pages.put(monthKey, results[1]);
        //保存每个日期对应的广告个数
        pages.put(monthKey + "_" + adTag, results[3]);

        // The header uses the month text, and the loop's i++ steps past the photo just placed at
        // the head of the new section.
        if (i < length) {
          thumbnail = thumbnails.get(i);
          startDate = new DateBean(thumbnail.getDate());
          sectionedList.add(new DateTitleBean(startDate.getMonthText()));
          headList = new ArrayList<>();
          sectionedList.add(headList);
          headList.add(thumbnails.get(i));

          count++;
        }
        i++;
      }

      if (startDate.isSameMonth(endDate)) {
        pages.put(thisMonthLabel, 1);
      } else {
        pages.put(startDate.getMonthText(), 1);
      }
    }

    //增加尾部的广告状况
    if (sectionedList.size() != 0 && numberOfFlows == 0) {
      FlowAdItem lastFlowItem = getFlowItem(flowList, numberOfFlows);
      if (lastFlowItem != null && lastFlowItem.isStandalone()) {
        sectionedList.add(lastFlowItem);
        pages.put(sponsoredTag + "_" + numberOfFlows, 0);
      }
    }
    return sectionedList;
  }

  /**
   * 对某一组照片进行填充广告信息
   *
   * @return {下一个照片下标, 本组照片数, 下一个广告下标, 本组广告数}
   */
  private int[] fillSection(ArrayList<ThumbnailBean> thumbnails, HashMap<String, Integer> pages,
                            DateBean sectionDate, int columns, List<FlowAdItem> flowList, ArrayList<Object>
                                    list, int index, int i,
                            int numberOfFlows,
                            int maxCount) {
    // Returns {next photo index, photo count, next ad index, ad count}. maxCount 1 groups by same
    // day and 2 by same month; index is the section number. Rows wrap when indexOfList reaches
    // columns, with a new row list appended to list.
    FlowAdItem flowItem = getFlowItem(flowList, numberOfFlows);

    Object object = list.get(list.size() - 1);
    ArrayList<Object> tmpList;
    if (object instanceof ArrayList) {
      tmpList = (ArrayList<Object>) object;
    } else {
      tmpList = new ArrayList<>();
    }

    int length = thumbnails.size();
    // count starts at 1 because the section's first photo is already in the row.
    int count = 1;
    int adCount = 0;
    int indexOfList = 1;
    for (; i < length; i++) {
      AdPosition position;
      // An inline ad for this section goes in once photos plus ads so far reach its index.
      // Example: four columns and an ad at section 1, index 3 fill the row as three photos then
      // the ad.
      if (flowItem != null && flowItem.isInline()
              && (position = flowItem.getPosition()).getSection() == index
              && position.getIndex() <= count + adCount) {
        if (indexOfList < columns) {
          tmpList.add(flowItem);
        } else {
          tmpList = new ArrayList<>();
          list.add(tmpList);
          tmpList.add(flowItem);
          indexOfList = 0;
        }
        indexOfList++;
        adCount++;
        //广告占用了当前位置，同一张照片下一轮再处理
        i--;
        numberOfFlows++;
        flowItem = getFlowItem(flowList, numberOfFlows);
      } else {
        DateBean thumbnailDate = new DateBean(thumbnails.get(i).getDate());
        // Photos matching the section date are added; the first one that does not match closes the
        // section.
        if ((maxCount == 1 && thumbnailDate.isSameDay(sectionDate))
                || (maxCount == 2 && thumbnailDate.isSameMonth(sectionDate))) {
          //填页
          if (indexOfList < columns) {
            tmpList.add(thumbnails.get(i));
          } else {
            tmpList = new ArrayList<>();
            list.add(tmpList);
            tmpList.add(thumbnails.get(i));
            indexOfList = 0;
          }

          ++indexOfList;
          ++count;
        } else {
          //容纳下一组广告信息
          if (flowItem != null && flowItem.isInline()) {
            // A pending inline ad for this section is appended unless the last cell already holds
            // an ad, and ads belonging to earlier sections are skipped.
            if (flowItem.getPosition().getSection() == index) {
              if (!(tmpList.get(indexOfList - 1) instanceof FlowAdItem)) {
                if (indexOfList < columns) {
                  tmpList.add(flowItem);
                } else {
                  ArrayList<Object> newRow = new ArrayList<>();
                  list.add(newRow);
                  newRow.add(flowItem);
                }
              }
              numberOfFlows++;
              flowItem = getFlowItem(flowList, numberOfFlows);
            }
            // 跳过属于之前分组的广告
            while (flowItem != null && flowItem.getPosition().getSection() < index) {
              numberOfFlows++;
              flowItem = getFlowItem(flowList, numberOfFlows);
            }
          }
          // A standalone ad for the next section sits between sections as its own list entry with
          // a "sponsored_n" key.
          if (flowItem != null && flowItem.isStandalone()
                  && flowItem.getPosition().getSection() - 1 == index) {
            list.add(flowItem);
            pages.put(sponsoredTag + "_" + numberOfFlows, 0);
            numberOfFlows++;
            getFlowItem(flowList, numberOfFlows);
          }

          break;
        }
      }
    }
    return new int[]{i, count, numberOfFlows, adCount};
  }

  private FlowAdItem getFlowItem(List<FlowAdItem> flowList, int index) {
    // Returns null for a null list or an index past the end, which stops ad placement.
    if(flowList != null && flowList.size() > index){
      return flowList.get(index);
    }
    return null;
  }

  public void addSelectedThumbnail(final ThumbnailBean thumbnailBean, boolean needDuplicateCheck,
                                   final int position, Bitmap bitmap) {
    // Limits are checked before anything is built; a refused add still refreshes the panel.
    if (!canAddSelection(thumbnailBean.getType())) {
      updateSelectPanel();
      return;
    }
    final BitmapBean bitmapBean = new BitmapBean();
    //图片地址设置
    bitmapBean.uri = thumbnailBean.getUri();

    bitmapBean.type = thumbnailBean.getType();

    bitmapBean.path = thumbnailBean.getPath();
    bitmapBean.degree = thumbnailBean.getDegree();
    bitmapBean.duration = thumbnailBean.getDuration();

    bitmapBean.setInfoType(thumbnailBean.getInfoType());

    // Info type 1 stores the duration as the time, other types the timestamp.
    if (bitmapBean.getInfoType() == 1) {
      bitmapBean.time = thumbnailBean.getDuration();
    } else {
      bitmapBean.time = thumbnailBean.getTime();
    }

    // The duplicate test uses contains, so it depends on BitmapBean's equality; a duplicate shows
    // a toast and adds nothing.
    if (needDuplicateCheck) {
      if (selectedBitmaps.contains(bitmapBean)) {
        ToastUtils.INSTANCE.show(getString(R.string.slecet_duplicate_picture));
        return;
      }
    }
    selectedBitmaps.add(bitmapBean);

    if (maxSelectCount != 1 && !isCollageSelectMode() && !isLockBackgroundMode()) {
      isCollageMultiMode();
    }
    if (selectedItems == null) {
      selectedItems = new ArrayList<SelectedImage>();
    }
    final SelectedImage selectedImage = new SelectedImage(bitmapBean, thumbnailBean,
            position);
    selectedItems.add(selectedImage);

    // Each strip cell is a RelativeLayout tagged with its SelectedImage, holding the thumbnail
    // offset by half the close icon and the close icon in its top-right corner.
    final RelativeLayout tmpLayout = new RelativeLayout(this);
    tmpLayout.setTag(selectedImage);
    final int imageSize = getResources().getDimensionPixelSize(R.dimen.album_select_bitmap_size);
    final int closeImageSize = getResources().getDimensionPixelSize(R.dimen.album_select_close_size);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageSize,
            imageSize);
    ImageView imageView = new ImageView(this);
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    layoutParams.topMargin = closeImageSize / 2;
    layoutParams.rightMargin = closeImageSize / 2;
    tmpLayout.addView(imageView, layoutParams);

    // Without a supplied bitmap, the image loads from the URI with a default placeholder.
    if (bitmap == null) {
      ImageLoader.load(this, bitmapBean.uri.toString(),
              R.drawable.album_icon_default, imageView);
    } else {
      imageView.setImageBitmap(bitmap);
    }

    ImageView cancelImageView = new ImageView(this);
    cancelImageView.setTag("close");
    cancelImageView.setImageResource(R.drawable.album_icon_cancel);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(closeImageSize, closeImageSize);
    p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

    tmpLayout.addView(cancelImageView, p);

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Both the thumbnail and the close icon are direct children of the cell, so the parent's
        // tag gives the SelectedImage either way.
        RelativeLayout layout = (RelativeLayout) view.getParent();
        SelectedImage selectedImages = (SelectedImage) layout.getTag();
        selectedBitmaps.remove(selectedImages.bitmapBean);
        scrollViewLayout.removeView(layout);
        // Undoes one selection on the thumbnail, then refreshes the adapter of the page at the
        // stored position.
        selectedImages.thumbnailBean.setSelectCount(selectedImages.thumbnailBean.getSelectCount() - 1);

        ListGridAdapter adapter = pageFragments.get(selectedImages.position).getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        updateSelectPanel();
      }
    };

    imageView.setOnClickListener(onClickListener);
    cancelImageView.setOnClickListener(onClickListener);

    // The cell is the image size plus half the close icon in both directions, making room for the
    // overlapping close icon.
    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(imageSize + closeImageSize / 2, imageSize + closeImageSize / 2);

    // Only cells after the first get a left gap, half of marginLeft.
    if (scrollViewLayout.getChildCount() != 0) {
      layoutParams2.leftMargin = (int) marginLeft / 2;
    }
    scrollViewLayout.addView(tmpLayout, layoutParams2);
    // Posted so the scroll reaches the new right end after the added cell has been laid out.
    scrollViewLayout.post(new Runnable() {
      @Override
      public void run() {
        scrollView.fullScroll(View.FOCUS_RIGHT);
      }
    });

    updateSelectPanel();
  }

  public boolean canAddSelection(int type) {
    // The total cap is checked first. Example: with 30 picks and maxSelectCount 30, any item is
    // refused; with 10 picks, a type 4 item is refused once four items count as video.
    int selectedSize = selectedBitmaps.size();
    boolean selected = true;
    if (selectedSize >= maxSelectCount) {
      ToastUtils.INSTANCE.show(getString(R.string.album_select_photos_toast, maxSelectCount));
      selected = false;
    } else if (type == 4 && countVideoSelected() >= maxVideoCount) {
      ToastUtils.INSTANCE.show(getString(R.string.album_select_videos_toast, maxVideoCount));
      selected = false;
    }
    return selected;
  }

  public int countVideoSelected() {
    // Counts types 4 and 1, while canAddSelection applies this count only when the new item is
    // type 4.
    int count = 0;
    for (BitmapBean bitmapBean : selectedBitmaps) {
      if (bitmapBean.type == 4 || bitmapBean.type == 1) {
        count++;
      }
    }
    return count;
  }

  public void onRowItemTouch(GalleryRowItem view) {
    // Lets the parent intercept touches again and turns pager scrolling back on after a row touch.
    final ViewParent parent = view.getParent();
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(false);
    }
    viewPager.setCanScroll(true);
  }

  private void clearSelection() {
    // Reuses the delete-all path so strip, select counts, pages and panel are cleared together.
    onSelectDeleteAllBtnClick();
  }
}
