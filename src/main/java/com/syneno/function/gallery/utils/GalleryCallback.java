/*
 * Callback a gallery uses to report that there is no media, that one media item was picked, or
 * that a folder was picked.
 */
package com.syneno.function.gallery.utils;

import com.syneno.bean.LocalMedia;

public interface GalleryCallback {
  void onEmpty();
  void onItemSelected(LocalMedia localMedia);
  void onFolderSelected(String folder);
}
