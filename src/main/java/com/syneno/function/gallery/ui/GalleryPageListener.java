/*
 * Tab indexes follow the pages' getTab values: 0 is my album, 1 is other album and 2 is the vault.
 */
package com.syneno.function.gallery.ui;

/** A gallery page asks the screen to redraw or reload a tab, by its tab index. */
public interface GalleryPageListener {
  void onPageStateChanged(int tab);

  void onRefreshPage(int tab);
}
