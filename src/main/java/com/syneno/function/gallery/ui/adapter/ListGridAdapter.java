/*
 * Shows a flat list of sections, in which a DateTitleBean becomes header text and any other entry
 * is a list of items bound into one GalleryRowItem with the given column count. items is the flat
 * list that check mode works on, and it is kept apart from the sections that drive the display.
 * Clicks come back from the rows: in check mode they toggle checks, and otherwise they go to the
 * page.
 */
package com.syneno.function.gallery.ui.adapter;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syneno.app.BaseGalleryPage;
import com.syneno.bean.DateTitleBean;
import com.syneno.bean.ThumbnailBean;
import com.syneno.function.gallery.common.GalleryRowItem;
import com.syneno.function.gallery.ui.GallerySelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery grid: the sectioned list of date headers and rows that GalleryActivity builds. In
 * check mode a tap checks or unchecks an item and the page's listener hears the count.
 */
public class ListGridAdapter extends CheckModeAdapter<ThumbnailBean> {
  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ROW = 1;

  private final BaseGalleryPage page;
  private final int columns;
  /**
   * Each entry is either a DateTitleBean header or a List of items for one row.
   */
  private List<Object> sections = new ArrayList<>();
  /**
   * These are the items that select-all checks, and the set that checks are kept against after a
   * reload.
   */
  private List<ThumbnailBean> items = new ArrayList<>();

  public ListGridAdapter(BaseGalleryPage page, int columns) {
    this.page = page;
    this.columns = columns;
  }

  public BaseGalleryPage getPage() {
    return page;
  }

  /** Shows new sections; checks of items that are gone are dropped. */
  public void setItems(List<Object> sections, List<ThumbnailBean> items) {
    this.sections = sections;
    this.items = items;
    // Checks are matched by equals against the new items, so a checked item that is still present
    // stays checked.
    checked.retainAll(items);
    notifyDataSetChanged();
  }

  @Override
  protected GallerySelectionListener listener() {
    return page.getSelectionListener();
  }

  @Override
  protected List<ThumbnailBean> checkable() {
    return items;
  }

  public boolean isChecked(ThumbnailBean bean) {
    return checked.contains(bean);
  }

  public List<ThumbnailBean> getCheckedItems() {
    // Returns a copy, so the caller can keep it while the checks change.
    return new ArrayList<>(checked);
  }

  public void onItemClick(ThumbnailBean bean) {
    if (isSelectMode()) {
      toggle(bean);
    } else {
      page.onThumbnailClicked(bean);
    }
  }

  public boolean onItemLongClick(ThumbnailBean bean) {
    // The return value tells the long-click listener whether the press was consumed.
    return startCheckMode(bean);
  }

  @Override
  public int getItemViewType(int position) {
    // The view type follows the section's class, so headers and rows never share a view holder.
    return sections.get(position) instanceof DateTitleBean ? TYPE_HEADER : TYPE_ROW;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (viewType == TYPE_HEADER) {
      TextView title = new TextView(parent.getContext());
      int padding = parent.getResources().getDimensionPixelSize(com.syneno.R.dimen.gallery_header_padding);
      // The bottom padding is half of the other sides, for example 16, 16, 16 and 8 for 16 px.
      title.setPadding(padding, padding, padding, padding / 2);
      return new RecyclerView.ViewHolder(title) { };
    }
    // Every row is created with this adapter's column count, so all rows have the same cell width.
    GalleryRowItem row = new GalleryRowItem(parent.getContext(), columns);
    row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return new RecyclerView.ViewHolder(row) { };
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // A header gets its title, and any other section is cast to a list and bound with this
    // adapter, which the row keeps for clicks and touch reports.
    Object item = sections.get(position);
    if (item instanceof DateTitleBean) {
      ((TextView) holder.itemView).setText(((DateTitleBean) item).getTitle());
    } else {
      ((GalleryRowItem) holder.itemView).bind((List<?>) item, this);
    }
  }

  @Override
  public int getItemCount() {
    return sections.size();
  }
}
