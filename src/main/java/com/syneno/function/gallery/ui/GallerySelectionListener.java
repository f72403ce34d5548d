/*
 * Check-mode adapters call onCheckModeChanged when the mode flips, and onCheckedCountChanged with
 * the new count after each toggle or select-all.
 */
package com.syneno.function.gallery.ui;

/** What a gallery page tells the screen about its check mode and checked items. */
public interface GallerySelectionListener {
  void onCheckModeChanged(boolean checkMode);

  void onHiddenCountChanged(boolean locked, int pendingCount);

  void onCheckedCountChanged(boolean checkMode, int visibleSelectedCount);

  void onAllCheckedChanged(boolean allChecked);
}
