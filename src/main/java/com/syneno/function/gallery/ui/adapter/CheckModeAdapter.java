/*
 * Holds the checked items and the check-mode flag for a RecyclerView adapter, while subclasses
 * supply the checkable items and the listener. Every change redraws the whole list through
 * notifyDataSetChanged and is then reported to the listener, if there is one.
 */
package com.syneno.function.gallery.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.syneno.function.gallery.ui.GallerySelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A gallery list with check mode: a long press starts it and checks the item, then taps check and
 * uncheck; the listener hears the mode and the checked count.
 */
public abstract class CheckModeAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  protected final ArrayList<T> checked = new ArrayList<>();
  private boolean selectMode;

  protected abstract GallerySelectionListener listener();

  /** Everything that can be checked. */
  protected abstract List<T> checkable();

  public boolean isSelectMode() {
    return selectMode;
  }

  /** Entering or leaving check mode; leaving unchecks everything. */
  public void setSelectMode(boolean selectMode) {
    // Unchecking happens even when the mode is already off, so a call with false always empties
    // the selection.
    if (!selectMode) {
      checked.clear();
    }
    if (this.selectMode != selectMode) {
      this.selectMode = selectMode;
      if (listener() != null) {
        listener().onCheckModeChanged(selectMode);
      }
    }
    notifyDataSetChanged();
  }

  public void setAllChecked(boolean allChecked) {
    checked.clear();
    if (allChecked) {
      checked.addAll(checkable());
    }
    notifyDataSetChanged();
    // Select-all is reported to the listener only in check mode; outside it the checks change
    // without a report.
    if (selectMode && listener() != null) {
      listener().onAllCheckedChanged(allChecked);
      listener().onCheckedCountChanged(true, checked.size());
    }
  }

  protected void toggle(T item) {
    // remove returns false when the item was not checked, so a single call flips the item's state.
    if (!checked.remove(item)) {
      checked.add(item);
    }
    notifyDataSetChanged();
    if (listener() != null) {
      listener().onCheckedCountChanged(true, checked.size());
    }
  }

  protected boolean startCheckMode(T item) {
    // A long press during check mode returns false, which leaves the event unconsumed and the
    // checks unchanged.
    if (selectMode) {
      return false;
    }
    // Entering the mode first means toggle reports a count of 1 right after the mode change.
    setSelectMode(true);
    toggle(item);
    return true;
  }
}
