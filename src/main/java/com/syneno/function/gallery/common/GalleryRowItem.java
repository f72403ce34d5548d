/*
 * Builds one horizontal row of equal-width image cells for the gallery grid and rebinds it to a
 * row of items from ListGridAdapter. Each cell loads its thumbnail, carries a type badge from
 * AlbumIconCache as its foreground, is dimmed when its item is picked or checked, and sends taps
 * back to the adapter. The adapter kept by bind also lets the row tell the gallery when a touch
 * gesture ends.
 */
package com.syneno.function.gallery.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syneno.R;
import com.syneno.bean.ThumbnailBean;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;
import com.syneno.function.gallery.utils.AlbumIconCache;
import com.syneno.glide.ImageLoader;
import com.syneno.media.MediaTypeUtils;

import java.util.List;

/**
 * One row of the gallery grid: a square cell per column. Picked and checked items are dimmed.
 * When a touch on it ends, the gallery gets its pager swiping back.
 */
public class GalleryRowItem extends LinearLayout {
  /**
   * There is one cell per column, and the array length caps how many items a bind can show.
   */
  private final ImageView[] cells;
  private ListGridAdapter adapter;

  public GalleryRowItem(Context context, int columns) {
    super(context);
    setOrientation(HORIZONTAL);
    cells = new ImageView[columns];
    // Cell height is the screen width divided by the column count, so 1080 px over 4 columns gives
    // 270 px; with equal weights the cells are square when the row spans the screen.
    int size = context.getResources().getDisplayMetrics().widthPixels / columns;
    for (int i = 0; i < columns; i++) {
      cells[i] = new ImageView(context);
      cells[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
      cells[i].setPadding(1, 1, 1, 1);
      // A width of 0 with weight 1 splits the row evenly among the cells.
      addView(cells[i], new LayoutParams(0, size, 1f));
    }
  }

  public void bind(List<?> row, ListGridAdapter adapter) {
    this.adapter = adapter;
    for (int i = 0; i < cells.length; i++) {
      ImageView cell = cells[i];
      // Cells past the end of a short row, or holding anything other than a ThumbnailBean, are
      // hidden.
      if (i < row.size() && row.get(i) instanceof ThumbnailBean) {
        final ThumbnailBean bean = (ThumbnailBean) row.get(i);
        cell.setVisibility(View.VISIBLE);
        ImageLoader.load(getContext(), String.valueOf(bean.getUri()), R.drawable.album_icon_default, cell);
        cell.setForeground(badge(bean.getType()));
        // The cell is dimmed to half alpha when the item has a positive select count or is checked
        // in the adapter.
        cell.setAlpha(bean.getSelectCount() > 0 || adapter.isChecked(bean) ? 0.5f : 1f);
        cell.setOnClickListener(v -> adapter.onItemClick(bean));
        cell.setOnLongClickListener(v -> adapter.onItemLongClick(bean));
      } else {
        // INVISIBLE rather than GONE keeps the remaining cells at their column width. The badge
        // and listeners are cleared because a recycled row still carries its previous bind.
        cell.setVisibility(View.INVISIBLE);
        cell.setForeground(null);
        cell.setOnClickListener(null);
        cell.setOnLongClickListener(null);
      }
    }
  }

  /** A video's or GIF's badge in the cell's bottom corner; none for a photo. */
  private BitmapDrawable badge(int type) {
    // Any other type, or an icon the cache returns as null, gives no badge.
    Bitmap icon = type == MediaTypeUtils.VIDEO ? AlbumIconCache.getInstance().getVideoIcon()
            : type == MediaTypeUtils.GIF ? AlbumIconCache.getInstance().getGifIcon() : null;
    if (icon == null) {
      return null;
    }
    BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
    // Bottom-end gravity draws the icon at its own size in that corner instead of stretching it
    // over the cell.
    drawable.setGravity(Gravity.BOTTOM | Gravity.END);
    return drawable;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The children get the event first, and their result is returned unchanged after the gallery
    // is told.
    boolean handled = super.dispatchTouchEvent(ev);
    int action = ev.getActionMasked();
    // Only the end of a gesture, an up or a cancel, is reported, and only after bind has set an
    // adapter.
    if (adapter != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
      adapter.getPage().getGallery().onRowItemTouch(this);
    }
    return handled;
  }
}
