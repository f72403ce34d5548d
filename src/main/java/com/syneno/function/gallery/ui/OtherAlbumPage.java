/*
 * Groups the device media by bucket into folders, and switches between a folder list shown through
 * FolderListAdapter and one folder's grid shown through the base page's showGrid. folderState and
 * currentFolder record which view is up. showContent rebuilds the folders from thumbnails on every
 * call and then picks the view from that state, so openFolder and closeFolder only set the state
 * and call it. After each switch the gallery's settings icon gets the state plus stateBase, which
 * a subclass raises to shift the numbering.
 */
package com.syneno.function.gallery.ui;

import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.syneno.app.BaseGalleryPage;
import com.syneno.bean.LocalMedia;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.edit.ui.PlaceSignsActivity;
import com.syneno.function.gallery.ui.adapter.FolderListAdapter;
import com.syneno.function.gallery.utils.GalleryCallback;
import com.syneno.function.gallery.utils.ThumbnailRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The "other album" tab: the device's folders (state 0), then one folder's items by date
 * (state 1). Back in a folder returns to the list.
 */
public class OtherAlbumPage extends BaseGalleryPage implements GalleryCallback {
  private FolderListAdapter folderAdapter;
  private final ArrayList<String> folderNames = new ArrayList<>();
  private final ArrayList<List<ThumbnailBean>> folders = new ArrayList<>();
  /**
   * The value is 0 while the folder list is shown and 1 while one folder's grid is shown.
   */
  private int folderState = 0;
  /**
   * This is an index into folderNames and folders. It is -1 until a folder is opened and is kept
   * after the folder closes.
   */
  private int currentFolder = -1;

  public static OtherAlbumPage newInstance(int funType, TutorialLocalDataBean tutorial) {
    return withArguments(new OtherAlbumPage(), funType, tutorial);
  }

  @Override
  public int getTab() {
    return 1;
  }

  /** The state the gallery's title and settings button follow; the vault's are 2 higher. */
  protected int stateBase() {
    return 0;
  }

  @Override
  protected ArrayList<ThumbnailBean> query(boolean force) {
    return ThumbnailRepository.INSTANCE.loadMedia(force);
  }

  public int getFolderState() {
    return folderState;
  }

  public int getCurrentFolderIndex() {
    return currentFolder;
  }

  public CharSequence getFolderName(int index) {
    // An out-of-range index, such as -1 before any folder is opened, gives an empty name.
    return index >= 0 && index < folderNames.size() ? folderNames.get(index) : "";
  }

  @Override
  protected void showContent() {
    // Nothing is drawn until both the grid adapter and the gallery exist.
    if (adapter == null || getGallery() == null) {
      return;
    }
    // A LinkedHashMap keeps folders in the order their first item appears in thumbnails. Items
    // with no bucket go together into one folder with an empty name.
    LinkedHashMap<String, List<ThumbnailBean>> byFolder = new LinkedHashMap<>();
    for (ThumbnailBean bean : thumbnails) {
      String name = bean.getBucket() == null ? "" : bean.getBucket();
      List<ThumbnailBean> list = byFolder.get(name);
      if (list == null) {
        list = new ArrayList<>();
        byFolder.put(name, list);
      }
      list.add(bean);
    }
    // Both lists are rebuilt together, so index i in each describes the same folder.
    folderNames.clear();
    folderNames.addAll(byFolder.keySet());
    folders.clear();
    folders.addAll(byFolder.values());
    // Inside a folder, the grid is drawn from a copy of that folder's list rather than the list
    // itself.
    if (folderState == 1 && currentFolder < folders.size()) {
      showGrid(new ArrayList<>(folders.get(currentFolder)));
      return;
    }
    // Every other case falls back to the folder list.
    folderState = 0;
    if (folderAdapter == null) {
      folderAdapter = new FolderListAdapter(this);
    }
    folderAdapter.setFolders(folderNames, folders);
    // A fresh linear layout manager is set on each call because the same RecyclerView also shows
    // the grid.
    listView.setLayoutManager(new LinearLayoutManager(getContext()));
    listView.setAdapter(folderAdapter);
    emptyView.setVisibility(android.view.View.GONE);
    // emptyView is hidden first and shown again only when no folder was found.
    if (folders.isEmpty()) {
      onEmpty();
    }
  }

  @Override
  public void onEmpty() {
    emptyView.setVisibility(android.view.View.VISIBLE);
  }

  @Override
  public void onFolderSelected(String folder) {
    // Folder names are unique because they were map keys, so indexOf finds the right folder.
    openFolder(folderNames.indexOf(folder));
  }

  /** An app's own file (the vault's) opens in the editor, which reads past its hidden bytes. */
  @Override
  public void onItemSelected(LocalMedia media) {
    PlaceSignsActivity.start(getContext(), media.getPath());
  }

  public void openFolder(int index) {
    // The state is set before showContent so that it draws this folder's grid. The icon then gets
    // stateBase plus 1, which is 1 here and 3 in the vault.
    folderState = 1;
    currentFolder = index;
    showContent();
    getGallery().updateSettingsIcon(stateBase() + 1, index);
  }

  private void closeFolder() {
    // Check mode ends in both adapters first, so checks made in the grid do not carry over to the
    // list.
    exitSelectMode();
    folderState = 0;
    showContent();
    getGallery().updateSettingsIcon(stateBase(), currentFolder);
  }

  @Override
  public boolean onBackClicked(ImageView view) {
    // Back first leaves folder check mode, then gives the base page its turn, and only then closes
    // an open folder; false means the press was not used.
    if (folderAdapter != null && folderAdapter.isSelectMode()) {
      folderAdapter.setSelectMode(false);
      return true;
    }
    if (super.onBackClicked(view)) {
      return true;
    }
    if (folderState == 1) {
      closeFolder();
      return true;
    }
    return false;
  }

  public void exitSelectMode() {
    if (adapter != null) {
      adapter.setSelectMode(false);
    }
    if (folderAdapter != null) {
      folderAdapter.setSelectMode(false);
    }
  }

  @Override
  public void onCancelClicked(ImageView view) {
    exitSelectMode();
  }

  @Override
  public void resetSelection() {
    super.resetSelection();
    // Folder checks are cleared only outside check mode, so an active folder selection survives
    // the reset.
    if (folderAdapter != null && !folderAdapter.isSelectMode()) {
      folderAdapter.setAllChecked(false);
    }
  }

  public void selectAll(boolean checked) {
    // In the list, whole folders are checked by index; inside a folder, the grid's items are
    // checked.
    if (folderState == 0 && folderAdapter != null) {
      folderAdapter.setAllChecked(checked);
    } else if (adapter != null) {
      adapter.setAllChecked(checked);
    }
  }

  @Override
  protected List<ThumbnailBean> getCheckedItems() {
    return folderState == 0 ? folderAdapter.getCheckedItems() : super.getCheckedItems();
  }

  @Override
  public int getItemCount() {
    // The count is the number of folders in the list, or the number of items in the open folder.
    return folderState == 0 ? folders.size() : folders.get(currentFolder).size();
  }

  public void refreshFiles(boolean force) {
    refresh(force);
  }

  /** Back to the folder list, read anew. */
  public void refreshFolders() {
    // Setting the state first makes the forced reload land on the folder list instead of the last
    // open folder.
    folderState = 0;
    refresh(true);
  }
}
