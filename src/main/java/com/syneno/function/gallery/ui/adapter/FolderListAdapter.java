/*
 * Lists folders as rows built in code, each row showing a cover from the folder's first item and a
 * label with the name and count. Checks are stored as folder indexes, and getCheckedItems expands
 * them into every item of those folders for the page. Outside check mode a tap opens the folder
 * through the page and a long press starts check mode.
 */
package com.syneno.function.gallery.ui.adapter;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.bean.ThumbnailBean;
import com.syneno.function.gallery.ui.GallerySelectionListener;
import com.syneno.function.gallery.ui.OtherAlbumPage;
import com.syneno.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder list of the other-album and vault tabs: cover, name and count per folder. A tap opens
 * the folder; in check mode it checks the folder for delete.
 */
public class FolderListAdapter extends CheckModeAdapter<Integer> {
  private final OtherAlbumPage page;
  private List<String> names = new ArrayList<>();
  private List<List<ThumbnailBean>> folders = new ArrayList<>();

  public FolderListAdapter(OtherAlbumPage page) {
    this.page = page;
  }

  public void setFolders(List<String> names, List<List<ThumbnailBean>> folders) {
    // The lists are held by reference, so they are the page's own lists, which the page clears and
    // refills before calling this method.
    this.names = names;
    this.folders = folders;
    // Checks are indexes into the old list, so they are dropped whenever the folders change.
    checked.clear();
    notifyDataSetChanged();
  }

  @Override
  protected GallerySelectionListener listener() {
    return page.getSelectionListener();
  }

  @Override
  protected List<Integer> checkable() {
    // The result is every folder index in order, for example 0, 1 and 2 for three folders.
    ArrayList<Integer> indexes = new ArrayList<>();
    for (int i = 0; i < folders.size(); i++) {
      indexes.add(i);
    }
    return indexes;
  }

  /** Every item of the checked folders. */
  public List<ThumbnailBean> getCheckedItems() {
    ArrayList<ThumbnailBean> items = new ArrayList<>();
    // Checking folders that hold 3 and 5 items gives 8 items, grouped in the order the folders
    // were checked.
    for (int index : checked) {
      items.addAll(folders.get(index));
    }
    return items;
  }

  private void onFolderClick(int index) {
    if (isSelectMode()) {
      toggle(index);
    } else {
      // The folder is opened by name, and the page looks its index up again from that name.
      page.onFolderSelected(names.get(index));
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LinearLayout row = new LinearLayout(parent.getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    int size = parent.getResources().getDimensionPixelSize(R.dimen.gallery_folder_cover_size);
    ImageView cover = new ImageView(parent.getContext());
    cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
    row.addView(cover, new LinearLayout.LayoutParams(size, size));
    TextView name = new TextView(parent.getContext());
    // The name's left padding is a quarter of the cover size, for example 24 px for a 96 px cover.
    name.setPadding(size / 4, 0, 0, 0);
    row.addView(name);
    row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return new RecyclerView.ViewHolder(row) { };
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    LinearLayout row = (LinearLayout) holder.itemView;
    List<ThumbnailBean> folder = folders.get(position);
    // Each folder has at least one item, because a folder is created only when a bucket has an
    // item.
    ImageLoader.load(row.getContext(), String.valueOf(folder.get(0).getUri()), R.drawable.album_icon_default,
            (ImageView) row.getChildAt(0));
    ((TextView) row.getChildAt(1)).setText(names.get(position) + " (" + folder.size() + ")");
    // Checked folders are dimmed to half alpha, in the same way as checked grid cells.
    row.setAlpha(checked.contains(position) ? 0.5f : 1f);
    final int index = position;
    row.setOnClickListener(v -> onFolderClick(index));
    row.setOnLongClickListener(v -> startCheckMode(index));
  }

  @Override
  public int getItemCount() {
    return folders.size();
  }
}
