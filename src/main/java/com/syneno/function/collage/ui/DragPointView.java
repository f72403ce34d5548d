/*
 * Draws a small rounded handle for each drag point and finds which point a touch lands on.
 * setDragPointList replaces the list and redraws, and both onDraw and findPointAt read that list.
 * Each handle is sized from its point's width or height and the fixed handle size, then centred on
 * the point, rotated, and slid by the point's offset. findPointAt accepts touches near a straight
 * vertical or horizontal line, or near a diagonal across the point's box, and reports the offset
 * from the touch to the point's centre.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.android.absbase.utils.DensityUtils;
import com.syneno.R;
import com.syneno.function.collage.model.DragOffset;
import com.syneno.function.collage.model.DragPoint;

import java.util.List;

/**
 * Just draw the point(rectangle) for user to dragging.
 */
public class DragPointView extends View {

  /**
   * Touch tolerance in pixels. It serves both as the distance allowed from a straight line and as
   * the error allowed in the diagonal length test.
   */
  private static final int hitSlop = DensityUtils.dpToPx(20);
  private final int handleSize;
  private final int cornerRadius;
  private final RectF handleRect;
  private List<DragPoint> dragPoints;
  private Paint paint;
  private final int halfBorderWidth;

  public DragPointView(Context context) {
    super(context);
    handleSize = DensityUtils.dpToPx(8);
    cornerRadius = DensityUtils.dpToPx(4);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(getResources().getColor(R.color.accent_color));
    handleRect = new RectF();
    halfBorderWidth = getResources().getDimensionPixelSize(R.dimen.image_collage_border_width) / 2;
  }

  public void setDragPointList(List<DragPoint> list) {
    this.dragPoints = list;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (dragPoints == null || dragPoints.size() <= 0) {
      return;
    }

    for (DragPoint point : dragPoints) {
      canvas.save();
      float w, h;
      // For direction 0, a width of 200 and a handleSize of 24 give a 100 by 24 handle, with its
      // top-left at centerX - 50, centerY - 12.
      if (point.direction == 0) {
        w = point.width / 2.0f;
        h = handleSize;
      } else {
        w = handleSize;
        h = point.height / 2.0f;
      }
      handleRect.set(0, 0, w, h);
      canvas.translate(point.centerX - w / 2, point.centerY - h / 2);
      // The rotation pivots on the handle's top-left corner, which is the origin after the
      // translate above.
      canvas.rotate(point.rotation);
      if (point.direction == 0) {
        canvas.translate(0, point.slideOffset);
      } else  {
        canvas.translate(point.slideOffset, 0);
      }
      canvas.drawRoundRect(handleRect, cornerRadius, cornerRadius, paint);
      canvas.restore();
    }
  }

  public int findPointAt(Point point, DragOffset offset) {
    // -1 means no point: null arguments, no list, or no match; otherwise the first match in list
    // order wins.
    if (point == null || offset == null) {
      return -1;
    }
    if (dragPoints == null || dragPoints.size() <= 0) {
      return -1;
    }
    for (int i = 0; i < dragPoints.size(); i++) {
      DragPoint dragPoint = dragPoints.get(i);
      // A zero-width point is a vertical line, hit within hitSlop of its x and inside the middle
      // half of its height; a zero-height point is the same test turned sideways.
      if ((dragPoint.width == 0
          && Math.abs(point.x - dragPoint.centerX) < hitSlop
          && (point.y > dragPoint.centerY - dragPoint.height / 4.0f
          && point.y < dragPoint.centerY + dragPoint.height / 4.0f)
      ) || (dragPoint.height == 0
          && Math.abs(point.y - dragPoint.centerY) < hitSlop
          && (point.x > dragPoint.centerX - dragPoint.width / 4.0f
          && point.x < dragPoint.centerX + dragPoint.width / 4.0f))
          ) {
        // The touch plus this offset equals the point's centre.
        offset.set(dragPoint.centerX - point.x, dragPoint.centerY - point.y);
        return i;
      }
      // A zero-width point never passes this box test, because x would have to be both above and
      // below centerX.
      if (point.x > dragPoint.centerX - dragPoint.width / 4.0f
          && point.x < dragPoint.centerX + dragPoint.width / 4.0f
          && point.y > dragPoint.centerY - dragPoint.height / 4.0f
          && point.y < dragPoint.centerY + dragPoint.height / 4.0f
          ) {
        // a diagonal line: the point is on it when the distances to both ends add up to its length
        PointF p1, p2;
        // Direction 1 runs from bottom-left to top-right; any other direction runs from top-left
        // to bottom-right.
        if (dragPoint.direction == 1) {
          p1 = new PointF(dragPoint.centerX - dragPoint.width / 2.0f,
              dragPoint.centerY + dragPoint.height / 2.0f);
          p2 = new PointF(dragPoint.centerX + dragPoint.width / 2.0f,
              dragPoint.centerY - dragPoint.height / 2.0f);
        } else {
          p1 = new PointF(dragPoint.centerX - dragPoint.width / 2.0f,
              dragPoint.centerY - dragPoint.height / 2.0f);
          p2 = new PointF(dragPoint.centerX + dragPoint.width / 2.0f,
              dragPoint.centerY + dragPoint.height / 2.0f);
        }
        double d1 = Math.sqrt(Math.pow(p1.x - point.x, 2) +
            Math.pow(p1.y - point.y, 2));
        double d2 = Math.sqrt(Math.pow(p2.x - point.x, 2) +
            Math.pow(p2.y - point.y, 2));
        // From (0,0) to (100,100) the length is 141.4, and a touch at (50,60) gives 78.1 + 64.0 =
        // 142.1, a difference of 0.7.
        if (Math.abs(Math.sqrt(Math.pow(p1.x - p2.x, 2) +
            Math.pow(p1.y - p2.y, 2)) - d1 - d2) < hitSlop
            ) {
          offset.set(dragPoint.centerX - point.x, dragPoint.centerY - point.y);
          return i;
        }
      }
    }
    return -1;
  }
}
