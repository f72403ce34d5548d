/*
 * Lazily decodes and caches two badge bitmaps, one for video items and one for GIF items, behind a
 * single lazily created instance. Each getter decodes the image again from app resources when its
 * cached bitmap is missing or has been recycled.
 */
package com.syneno.function.gallery.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.absbase.App;
import com.syneno.R;

public class AlbumIconCache {

  private static AlbumIconCache instance;
  private Bitmap videoIcon;
  private Bitmap gifIcon;

  private AlbumIconCache() {}

  public static AlbumIconCache getInstance() {
    if (instance == null) {
      instance = new AlbumIconCache();
    }
    return instance;
  }

  /**
   * Get video icon
   * @return bitmap
   */
  public Bitmap getVideoIcon() {
    // A recycled bitmap can no longer be drawn, so it is replaced by a freshly decoded one instead
    // of being returned.
    if (videoIcon == null || videoIcon.isRecycled()) {
      videoIcon = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.album_icon_video);
    }
    return videoIcon;
  }

  /**
   * Get gif icon.
   * @return bitmap
   */
  public Bitmap getGifIcon() {
    if (gifIcon == null || gifIcon.isRecycled()) {
      gifIcon = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.album_icon_gif);
    }
    return gifIcon;
  }
}
