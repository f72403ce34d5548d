/*
 * Notified when a media item is added, when one changes (with a type string), and on reset.
 */
package com.syneno.function.gallery.utils;

import com.syneno.bean.LocalMedia;

public interface ItemListener {

  void onItemAdded(LocalMedia localMedia);

  void onItemChanged(String type, LocalMedia localMedia);

  void onReset();
}
