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
 * Per-cell editor that the collage actions call. It exposes the cell's bitmap, path, matrix and
 * rects.
 */
public interface CollageEditor extends BaseCollageListener {
  /**
   * restoreCollage and applyCollage take the same arguments.
   */
  void restoreCollage(RectF rectF, Path path, RectF defaultRect, RectF defaultMatrixRect,
      Collage collage, CollageLayoutRule ruler);

  void applyCollage(RectF rectF, Path path, RectF defaultRect, RectF defaultMatrixRect,
      Collage collage, CollageLayoutRule ruler);

  void translateBy(float dx, float dy);

  void resetTransform();

  void setFilterBitmap(Bitmap bitmap);

  void setPath(Path path);

  void setFilter(GPUImageFilter initImageFilter);

  void setFilterValue(int filterValue);

  /**
   * The array is the point being tested.
   */
  boolean containsPoint(float[] point);

  Bitmap loadBitmap(long time);

  RectF getCurrentRect();

  RectF getDefaultRect();

  void rotate(int degree);

  boolean isEditing();

  boolean isInChange();

  void setIsTouch(boolean b);

  void setIsInChange(boolean b);

  Bitmap getBitmap(int to);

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

  void mixBitmaps(Bitmap destBitmap, Bitmap overlayBitmap, boolean saveResult);

  void invalidateEditor();

  /**
   * Returns a new array for the mapped point rather than filling one passed in.
   */
  float[] mapPoint(float x, float y);

  void flip(boolean horizontal);
}
