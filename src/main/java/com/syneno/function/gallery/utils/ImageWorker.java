/*
 * Abstract holder with a tag string and an empty BitmapDrawable subclass, AsyncDrawable, which
 * declares no members of its own.
 */
package com.syneno.function.gallery.utils;

import android.graphics.drawable.BitmapDrawable;

public abstract class ImageWorker {

  private static final String TAG = "com.syneno.function.gallery.utils.ImageWorker";
  public static class AsyncDrawable extends BitmapDrawable {

  }
}
