/*
 * Declares the operations one collage editor supports, covering its placement, transforms, image
 * content and state. It is placed from a layout rect, a clip path, current and outer rects, a
 * collage and a layout rule, through either restoreCollage or applyCollage. It can be moved,
 * rotated, flipped and reset, and it exposes its draw matrix and translation. It receives bitmaps,
 * filters and filter values, and reports hash codes of its bitmap. Touch and change flags are set
 * and read through paired methods, and containsPoint, getRegion and mapPoint serve hit testing.
 */
package com.syneno.function.collage.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.syneno.bean.BitmapBean;
import com.syneno.function.adjust.FilterAdjustItem;
import com.syneno.function.collage.listener.BaseCollageListener;
import com.syneno.function.collage.model.Collage;
import com.syneno.function.collage.model.CollageShape.CollageLayoutRule;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Implementations must also provide every callback inherited from BaseCollageListener.
 */
public interface CollageEditor extends BaseCollageListener {
  void restoreCollage(RectF rectF, Path path, RectF currentRect, RectF outSideRect,
      Collage collage, CollageLayoutRule rule);

  void applyCollage(RectF rectF, Path path, RectF currentRect, RectF outSideRect,
      Collage collage, CollageLayoutRule rule);

  void translateBy(float dx, float dy);

  void resetTransform();

  void setFilterBitmap(Bitmap bitmap);

  void setPath(Path path);

  void setFilter(GPUImageFilter initImageFilter);

  void setFilterValue(int filterValue);

  /**
   * The shift that would bring the picture into place is written, negated, into the array.
   */
  boolean containsPoint(float[] offsets);

  Bitmap loadBitmap(long time);

  RectF getCurrentRect();

  RectF getDefaultRect();

  void rotate(int degree);

  boolean isEditing();

  boolean isInChange();

  void setIsTouch(boolean touching);

  void setIsInChange(boolean inChange);

  Bitmap getBitmap(int alpha);

  void release();

  void redraw();

  void commit();

  void refresh();

  float getTranslateY();

  float getTranslateX();

  Matrix getDrawMatrix();

  Path getPath();

  Collage getCollage();

  Integer getOriginalBitmapHashCode();

  Integer getHashCode(boolean bitmapOrFilter);

  Bitmap getOriginalBitmap();

  void setOriginalBitmap(Bitmap originalBitmap);

  BitmapBean getBitmapBean();

  void setBitmapBean(BitmapBean bitmapBean);

  void updateRect(RectF updateFrom, RectF updateTo);

  void setFilterList(List<FilterAdjustItem> filterList, FilterAdjustItem selectedItem);

  Region getRegion();

  void mixBitmaps(Bitmap bitmap, Bitmap originalBitmap, boolean isOnlyFilter);

  void invalidateEditor();

  float[] mapPoint(float x, float y);

  void flip(boolean horizontal);
}
