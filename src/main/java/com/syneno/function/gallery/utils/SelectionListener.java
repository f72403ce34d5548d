/*
 * Notified of selection changes with the old and new lists, of removals with the current and
 * removed items, and when the selection is cleared.
 */
package com.syneno.function.gallery.utils;

import com.syneno.bean.LocalMedia;

import java.util.List;

public interface SelectionListener {

  void onSelectionChanged(List<LocalMedia> oldItems, List<LocalMedia> newItems);

  void onSelectionRemoved(List<LocalMedia> currentItems, List<LocalMedia> removedItems);

  void onCleared();
}
