/*
 * Runs one gallery tab inside GalleryActivity. refresh reads the tab's media on a background
 * thread through query, then on the main thread swaps thumbnails and redraws the grid through the
 * gallery's section builder and a ListGridAdapter. The adapter holds check mode: share, delete and
 * hide act on its checked items, then end check mode and reload this tab and the others. Outside
 * check mode, the gallery's mode decides where a tap goes: the selection strip, an editor, a
 * picked result or the gallery. The host must be a GalleryActivity, because getGallery casts to
 * it.
 */
package com.syneno.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.absbase.App;
import com.android.absbase.utils.ThreadTask;
import com.syneno.R;
import com.syneno.bean.BitmapBean;
import com.syneno.bean.DateBean;
import com.syneno.bean.LocalMedia;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.cutout.CutoutEditActivity;
import com.syneno.function.di.ui.DynamicEditActivity;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.function.gallery.ui.GalleryPageListener;
import com.syneno.function.gallery.ui.GallerySelectionListener;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;
import com.syneno.function.gallery.utils.SelectionListener;
import com.syneno.function.gallery.utils.VaultHelper;
import com.syneno.media.MediaTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A tab of the gallery: loads its media off the main thread and shows it as a date-sectioned grid.
 * A tap picks an item the way the gallery's entrance asks for; a long press starts check mode, in
 * which items are checked for share and delete.
 */
public abstract class BaseGalleryPage extends Fragment implements SelectionListener {
  /**
   * The adapter and the section builder both get this, so they work with the same column count.
   */
  protected static final int COLUMNS = 4;

  protected GallerySelectionListener selectionListener;
  protected GalleryPageListener pageListener;
  protected RecyclerView listView;
  protected TextView emptyView;
  protected ListGridAdapter adapter;
  /**
   * Reassigned, only on the main thread, by refresh's second task.
   */
  protected ArrayList<ThumbnailBean> thumbnails = new ArrayList<>();

  /**
   * Packs the tutorial as its id and its detail string resource, which is 0 when there is no
   * tutorial or it has no such resource; onCreateView shows that resource as the empty text.
   */
  protected static <T extends BaseGalleryPage> T withArguments(T page, int funType, TutorialLocalDataBean tutorial) {
    Bundle args = new Bundle();
    args.putInt("fun_type", funType);
    args.putString("tutorial_id", tutorial == null ? null : tutorial.getId());
    args.putInt("tutorial_detail", tutorial == null || tutorial.getDetailedResId() == null ? 0 : tutorial.getDetailedResId());
    page.setArguments(args);
    return page;
  }

  public void setListeners(GallerySelectionListener selectionListener, GalleryPageListener pageListener) {
    this.selectionListener = selectionListener;
    this.pageListener = pageListener;
  }

  public GallerySelectionListener getSelectionListener() {
    return selectionListener;
  }

  /** This page's tab index in the gallery. */
  public abstract int getTab();

  /** Reads the page's media; runs off the main thread. */
  protected abstract ArrayList<ThumbnailBean> query(boolean force);

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.page_gallery, container, false);
    listView = view.findViewById(R.id.gallery_list);
    emptyView = view.findViewById(R.id.gallery_empty);
    // The empty page shows the tutorial's hint when it has one.
    int hint = getArguments() == null ? 0 : getArguments().getInt("tutorial_detail");
    emptyView.setText(hint != 0 ? hint : R.string.gallery_empty);
    // The adapter is made before the first showContent, which would otherwise return at once. A
    // refresh that finished before the view existed left its list in thumbnails, and this call
    // draws it.
    adapter = new ListGridAdapter(this, COLUMNS);
    showContent();
    return view;
  }

  public GalleryActivity getGallery() {
    return (GalleryActivity) getActivity();
  }

  public ListGridAdapter getAdapter() {
    return adapter;
  }

  public void loadData() {
    refresh(false);
  }

  /** Reloads the media; force reads it anew instead of from the repository's cache. */
  public void refresh(final boolean force) {
    // query runs on a pool thread and only the swap runs on the main thread; refreshes that
    // overlap land in the order they finish, not the order they started.
    new ThreadTask(0) {
      @Override
      public void run() {
        final ArrayList<ThumbnailBean> list = query(force);
        new ThreadTask(1) {
          @Override
          public void run() {
            thumbnails = list;
            showContent();
          }
        }.execute();
      }
    }.execute();
  }

  /** Shows what the page holds now; does nothing before the view exists. */
  protected void showContent() {
    // Also returns once the page has left its activity; a refresh that finishes then still stores
    // its list but draws nothing.
    if (adapter == null || getGallery() == null) {
      return;
    }
    showGrid(thumbnails);
  }

  protected void showGrid(ArrayList<ThumbnailBean> items) {
    HashMap<String, Integer> pages = new HashMap<>();
    ArrayList<Object> sections = getGallery().buildSectionedList(items, pages, new DateBean(0), COLUMNS);
    adapter.setItems(sections, items);
    // The layout manager and adapter are attached once; later calls only hand the adapter new
    // items.
    if (listView.getAdapter() != adapter) {
      listView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(getContext()));
      listView.setAdapter(adapter);
    }
    emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
  }

  public int getItemCount() {
    return thumbnails.size();
  }

  /**
   * Selecting or resuming reads through the repository's cache; only onMediaChanged forces a fresh
   * read.
   */
  public void onPageSelected() {
    loadData();
  }

  public void onPageResume() {
    loadData();
  }

  public void onMediaChanged() {
    refresh(true);
  }

  /** The gallery's selection strip changed: the grid redraws its picked marks. */
  @Override
  public void onSelectionChanged(List<LocalMedia> oldItems, List<LocalMedia> newItems) {
    onCleared();
  }

  @Override
  public void onSelectionRemoved(List<LocalMedia> currentItems, List<LocalMedia> removedItems) {
    onCleared();
  }

  @Override
  public void onCleared() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /** Clears leftover checks of a page that is not in check mode. */
  public void resetSelection() {
    // Checks made in check mode are kept.
    if (adapter != null && !adapter.isSelectMode()) {
      adapter.setAllChecked(false);
    }
  }

  /** Back leaves check mode first; returns whether the page used it. */
  public boolean onBackClicked(ImageView view) {
    if (adapter != null && adapter.isSelectMode()) {
      adapter.setSelectMode(false);
      return true;
    }
    return false;
  }

  public boolean handleKeyUp(int keyCode, KeyEvent event) {
    // Every key routed here counts as back, whatever keyCode and event hold.
    return onBackClicked(null);
  }

  public void onCancelClicked(ImageView view) {
    // Needs the adapter, so it must only be called after onCreateView.
    adapter.setSelectMode(false);
  }

  protected List<ThumbnailBean> getCheckedItems() {
    return adapter.getCheckedItems();
  }

  public void onShareClicked(ImageView view) {
    ArrayList<Uri> uris = new ArrayList<>();
    for (ThumbnailBean bean : getCheckedItems()) {
      uris.add(bean.getUri());
    }
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    startActivity(Intent.createChooser(intent, getString(R.string.gallery_share)));
  }

  /** Deletes the checked items: vault files from disk, the rest through MediaStore. */
  public void onDeleteClicked(ImageView view) {
    for (ThumbnailBean bean : getCheckedItems()) {
      // A bean whose uri has the file scheme is removed by its path on disk; any other uri, such
      // as a content one, is deleted through the ContentResolver.
      if ("file".equals(bean.getUri().getScheme())) {
        new File(bean.getPath()).delete();
      } else {
        App.getContext().getContentResolver().delete(bean.getUri(), null, null);
      }
    }
    onMediaGone();
  }

  /** Moves the checked items into the secret vault. */
  public void onHideClicked() {
    for (ThumbnailBean bean : getCheckedItems()) {
      VaultHelper.hide(App.getContext(), bean);
    }
    onMediaGone();
  }

  /** After checked items went: check mode ends, this page reloads and so does every open tab. */
  private void onMediaGone() {
    // Check mode ends only after the loop above has read the checked items; then this page reads
    // its media anew instead of from the cache.
    onCancelClicked(null);
    refresh(true);
    GalleryActivity.sendRefresh(App.getContext());
  }

  /** Opens the item in a viewer; the result comes back to the gallery with requestCode. */
  public void openThumbnail(ThumbnailBean bean, int requestCode) {
    // Any type other than video opens as an image.
    String mime = bean.getType() == MediaTypeUtils.VIDEO ? "video/*" : "image/*";
    startActivityForResult(new Intent(Intent.ACTION_VIEW).setDataAndType(bean.getUri(), mime), requestCode);
  }

  /**
   * A tap outside check mode. Modes with the select panel add the item to the selection; pick
   * modes hand it back to the caller as the data uri and, as a BitmapBean, in the "images" bundle;
   * the others open it.
   */
  public void onThumbnailClicked(ThumbnailBean bean) {
    GalleryActivity gallery = getGallery();
    // The first branch that matches wins, so a select-panel mode beats ACTION_PICK or
    // ACTION_GET_CONTENT on the same intent.
    String action = gallery.getIntent().getAction();
    if (gallery.isSelectCollageMode() || gallery.isEditSelectMode() || gallery.isCollageSelectMode()
            || gallery.isCollageMultiMode() || gallery.isLockSelectMode() || gallery.isLockBackgroundMode()) {
      // An item already in the strip goes to addSelectedThumbnail anyway, which tells the user.
      boolean fresh = bean.getSelectCount() == 0;
      // The gallery's limit check applies only to an item not yet picked: with selectCount 0 and
      // canAddSelection false, the tap does nothing.
      if (!fresh || gallery.canAddSelection(bean.getType())) {
        gallery.addSelectedThumbnail(bean, true, getTab(), null);
        if (fresh) {
          // The count is set here so the redrawn grid shows the item as picked; an item that was
          // already picked is not redrawn.
          bean.setSelectCount(1);
          adapter.notifyDataSetChanged();
        }
      }
    } else if (gallery.isCutoutSelectMode()) {
      CutoutEditActivity.start(gallery, toBitmapBean(bean));
    } else if (gallery.isAnimateSelectMode()) {
      DynamicEditActivity.start(gallery, toBitmapBean(bean));
    } else if (gallery.isChangeImageMode() || Intent.ACTION_GET_CONTENT.equals(action)
            || Intent.ACTION_PICK.equals(action)) {
      BitmapBean picked = toBitmapBean(bean);
      Bundle bundle = new Bundle();
      // The bean goes into a Bundle under images, and that Bundle goes into the result under
      // images again, so a caller reads getBundleExtra("images").getParcelable("images").
      bundle.putParcelable("images", picked);
      // The data uri carries the same item for callers that read only getData.
      gallery.setResult(android.app.Activity.RESULT_OK, new Intent().setData(bean.getUri()).putExtra("images", bundle));
      gallery.finish();
    } else {
      gallery.sendThumbnailToPage(bean);
    }
  }

  /**
   * Copies only uri, path and type; date, size and every other field stay 0.
   */
  private static BitmapBean toBitmapBean(ThumbnailBean bean) {
    BitmapBean picked = new BitmapBean();
    picked.uri = bean.getUri();
    picked.path = bean.getPath();
    picked.type = bean.getType();
    return picked;
  }
}
