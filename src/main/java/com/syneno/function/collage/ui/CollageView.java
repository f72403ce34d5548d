package com.syneno.function.collage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syneno.R;
import com.syneno.function.collage.CollageLayout;

/**
 * Shows the cell bounds of a collage and lets the current cell blink when
 * drawing of the current cell is enabled.
 */

public class CollageView extends ImageView {

  private CollageLayout.CollageCell collage;
  private RectF tempRect = new RectF();
  private Paint paint;

  private CollageLayout layout;
  private int strokeColor;
  private int defaultColor;
  private int highlightColor;
  private int alphaStep = 0;
  private boolean alphaRising = true;
  private Handler redrawHandler;
  private boolean drawCurrent;
  private float lineWidth;
  private float gap;

  /**
   * The handler is created once, on the main looper, the first time blinking is turned on, and
   * never removed. onDraw only uses it while drawCurrent is true, so it is non-null there. Turning
   * blinking off leaves a pending message to fire one last invalidate.
   */
  public void setDrawCurrent(boolean drawCurrent) {
    this.drawCurrent = drawCurrent;
    if (this.drawCurrent && redrawHandler == null) {
      redrawHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
            case 1:
              invalidate();
              break;
          }
        }
      };
    }
  }

  public void setLayout(CollageLayout layout) {
    this.layout = layout;
    collage = layout.cell;
    invalidate();
  }

  public CollageLayout.CollageCell getCollage() {
    return collage;
  }

  public CollageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * loadColors() sets the paint colour, so the paint must exist before it runs.
   */
  private void init() {
    paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    loadColors();
    lineWidth = getResources().getDimensionPixelSize(R.dimen.collage_view_line_size);
    paint.setStrokeWidth(lineWidth);
  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Nothing beyond the image is drawn while either the cell list or the layout is null.
    if (collage == null || layout == null) {
      return;
    }

    // Rect holds ints, so each compound assignment drops the fractional part of the float stroke
    // insets.
    Rect rect =  canvas.getClipBounds();
    rect.left += (getPaddingLeft() + lineWidth / 2);
    rect.top += (getPaddingTop() + lineWidth / 2);
    rect.right -= (getPaddingRight() + lineWidth);
    rect.bottom -= (getPaddingBottom() + lineWidth * 2);

    float layoutRatio = layout.getRatio();
    float ratio = (float) rect.width() / (float) rect.height();

    float startX = rect.left, startY = rect.top;
    float w, h;

    // Fit the layout's aspect ratio inside the rect and centre it. For example, a 400x800 rect
    // with layoutRatio 1 gives w = h = 400 and startY moved down by 200.
    if (ratio <= layoutRatio) {
      // the layout is higher and width is filled with collage
      // the h is re-calculated by ratio
      startY += (rect.height() - rect.width() / layoutRatio) / 2; //offset for center
      w = rect.width();
      h = rect.width() / layoutRatio;
    } else {
      // the layout is wider and width less than rect width
      // the w is re-calculated by ratio
      startX += (rect.width() - rect.height() * layoutRatio) / 2; //offset for center
      w = rect.height() * layoutRatio;
      h = rect.height();
    }

    // The gap is 4% of the longer side. With w = 400, gap = 16, so a cell spanning 0..1 is drawn
    // from 16 to 384.
    this.gap = Math.max(w, h) * 0.04f;

    for (int i = 0; i < collage.getRects().length; i++) {
      RectF cell = collage.getRect(i);

      // Cell coordinates are used as fractions of the layout size.
      tempRect.left = cell.left * w + gap;
      tempRect.top = cell.top * h + gap;
      tempRect.right = cell.right * w - gap;
      tempRect.bottom = cell.bottom * h - gap;

      canvas.drawRect(startX + tempRect.left, startY + tempRect.top, startX + tempRect.right,
          startY + tempRect.bottom, paint);
      if (drawCurrent && i == collage.getCurrentIndex()) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(highlightColor);
        // the fill alpha walks up and down between 0 and 5 steps to make the cell blink
        paint.setAlpha(alphaStep * 51);
        // The step bounces 0,1,...,5,4,...,0,1 and advances once per drawn frame. Times 51, it
        // gives fill alpha 0..255.
        if (alphaRising) {
          if (alphaStep == 5) {
            alphaRising = false;
            alphaStep--;
          } else {
            alphaStep++;
          }
        } else {
          if (alphaStep == 0) {
            alphaRising = true;
            alphaStep++;
          } else {
            alphaStep--;
          }
        }
        canvas.drawRect(startX + tempRect.left, startY + tempRect.top, startX + tempRect.right,
            startY + tempRect.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setAlpha(255);
      }
    }
    // Only one redraw is queued at a time, so extra invalidations don't stack messages. At 150 ms
    // per step, a full blink cycle of ten steps takes about 1.5 s.
    if (drawCurrent && !redrawHandler.hasMessages(1)) {
      redrawHandler.sendEmptyMessageDelayed(1, 150);
    }
  }

  private void loadColors() {
    strokeColor = getResources().getColor(R.color.main_collage_default_color);
    defaultColor = getResources().getColor(R.color.main_collage_default_color);
    highlightColor = getResources().getColor(R.color.main_collage_current_color);
    paint.setColor(strokeColor);
  }

  /**
   * id is a colour resource id, not a colour. postInvalidate lets this be called off the UI
   * thread.
   */
  public void setCollageColor(int id) {
    strokeColor = getResources().getColor(id);
    paint.setColor(strokeColor);
    postInvalidate();
  }
}
