/*
 * Draws a dimmed overlay with a clear rectangular frame over whatever lies beneath the view, lets
 * the user resize the frame by dragging its corners or move it by dragging near it, and cuts the
 * framed region out of an ImageView's bitmap. Touch events go first to handleTouch, which picks a
 * corner on a down event and resizes through resizeFrame and applyClampedFrame on moves. Events it
 * does not consume that land near the frame go to a GestureDetector, whose scroll callback calls
 * moveFrame. Every path edits the shared frameRect and invalidates, and onDraw repaints from it. A
 * nonzero scaleRatio switches resizing to a proportional mode and caps each side at the size the
 * frame had on the first draw after layoutFrame.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.absbase.utils.DensityUtils;

/**
 * Crop frame overlay whose frame is kept in view coordinates, so cropImage must convert it through
 * the ImageView's matrix.
 */
public class FrameOverlayView extends View {
    /**
     * Used both for the thin frame outline and for the thick corner ticks; its stroke width is
     * reset before each of the two uses.
     */
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * CLEAR transfer mode: drawing with this paint erases the dim color inside the frame so the
     * content below shows through.
     */
    private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Frame width recorded on the first draw after layoutFrame; in proportional mode
     * applyClampedFrame rejects any wider frame.
     */
    private float initialFrameWidth;
    private float initialFrameHeight;
    /**
     * Corner tick length and half the side of the square hit area around a touch; set to 16dp in
     * initialize.
     */
    private int handleSize;
    /**
     * Minimum gap between the frame and the view edges, applied when resizing and moving; 0 here.
     */
    private int edgePadding;
    private int viewWidth;
    private int viewHeight;
    private int cornerStrokeWidth;

    private RectF touchRect;
    private RectF frameRect;
    /**
     * -1 while no corner is held; 1 to 4 name the top-left, top-right, bottom-right and
     * bottom-left corners in that order.
     */
    private int activeHandle;
    private Paint gridPaint;
    private GestureDetector gestureDetector;
    /**
     * Position of the previous event, so each move is handled as a delta from it.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * True from a down event until up or cancel; onDraw shows the thirds grid only while it is
     * set.
     */
    private boolean dragging;
    /**
     * Set by layoutFrame so the next onDraw takes the new frame size as the initial size.
     */
    private boolean needsRecalc;
    /**
     * 0 means free resizing; any other value keeps horizontal change equal to vertical change
     * times this ratio.
     */
    private float scaleRatio;


    /**
     * All three constructors run the same setup; the software layer gives the view its own bitmap,
     * so the CLEAR paint erases only this view's dimming instead of punching through to the
     * window.
     */
    public FrameOverlayView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        activeHandle = -1;
        edgePadding = 0;
        cornerStrokeWidth = 6;
        touchRect = new RectF();
        frameRect = new RectF();
        gridPaint = new Paint();
        initialFrameWidth = 0;
        initialFrameHeight = 0;
        initialize();
    }

    public FrameOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        activeHandle = -1;
        edgePadding = 0;
        cornerStrokeWidth = 6;
        touchRect = new RectF();
        frameRect = new RectF();
        gridPaint = new Paint();
        initialFrameWidth = 0;
        initialFrameHeight = 0;
        initialize();
    }

    public FrameOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        activeHandle = -1;
        edgePadding = 0;
        cornerStrokeWidth = 6;
        touchRect = new RectF();
        frameRect = new RectF();
        gridPaint = new Paint();
        initialFrameWidth = 0;
        initialFrameHeight = 0;
        initialize();
    }

    /**
     * Runs after the field defaults in each constructor, so the dp-based corner width here
     * replaces the 6 pixels set there.
     */
    private void initialize() {
        Log.e("init", "init");
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        handleSize = DensityUtils.dpToPx(getContext(), 16.0f);
        cornerStrokeWidth = DensityUtils.dpToPx(getContext(), 3.0f);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1.0f));
    }

    /**
     * With scaleRatio 0 the arguments are not read: the frame is inset 10dp from each edge of the
     * stored view size. Otherwise a frame of the given size is centred along one axis of an image
     * area of imgWidth by imgHeight, and if neither width nor height matches, frameRect keeps its
     * old bounds. Example: width equal to imgWidth, imgHeight 1000, height 600 gives top 500 - 300
     * = 200 and bottom 800, using integer division.
     */
    public void layoutFrame(int width, int height, int imgWidth, int imgHeight) {
        if (scaleRatio != 0) {
            if (width == imgWidth) {
                frameRect.left = 0;
                frameRect.right = width;
                frameRect.top = (imgHeight / 2) - (height / 2);
                frameRect.bottom = frameRect.top + height;
            } else if (height == imgHeight) {
                frameRect.top = 0;
                frameRect.bottom = height;
                frameRect.left = (imgWidth / 2) - (width / 2);
                frameRect.right = (frameRect.left + width);
            }
        } else {
            frameRect.left = DensityUtils.dpToPx(10.0f);
            frameRect.right = viewWidth - frameRect.left;
            frameRect.top = DensityUtils.dpToPx(10.0f);
            frameRect.bottom = viewHeight - frameRect.top;
        }
        // Makes the next onDraw record this layout's size as the upper bound for proportional
        // resizing.
        needsRecalc = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size must be stored before layoutFrame runs, since its free-resize branch reads
        // viewWidth and viewHeight.
        viewWidth = w;
        viewHeight = h;
        layoutFrame(w, h, DensityUtils.dpToPx(10.0f), DensityUtils.dpToPx(10.0f));
    }

    /**
     * Insets the frame symmetrically: right is width minus left and bottom is height minus top, so
     * left 20 in a 300 wide area gives right 280.
     */
    private void setFrameBounds(int width, int height, float left, float top) {
        frameRect.left = left;
        frameRect.top = top;
        frameRect.right = width - frameRect.left;
        frameRect.bottom = height - frameRect.top;
    }

    /**
     * Returns null when the ImageView does not hold a BitmapDrawable. Bitmap.createBitmap needs a
     * positive width and height inside the source bitmap, and the int casts truncate each bound
     * toward zero.
     */
    public Bitmap cropImage(ImageView srcView) {
        Drawable drawable = srcView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }

        float[] matrixValues = new float[9];
        srcView.getImageMatrix().getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float posX = matrixValues[Matrix.MTRANS_X];
        float posY =  matrixValues[Matrix.MTRANS_Y];
        // the translation is where the image's corner sits in the view: negative when the image is
        // shifted out of view, positive when it is letterboxed inside it; either way it is taken off
        float offsetX = -posX;
        float offsetY = -posY;
        Bitmap srcBitmap = ((BitmapDrawable) drawable).getBitmap();
        // Maps the frame from view pixels to bitmap pixels using only the matrix scale and
        // translation; rotation and skew entries are not read. With scaleX 2, posX -100 and
        // frame.left 50, left is (50 + 100) / 2 = 75. A frame reaching into a letterbox bar is cut
        // at the image's edge.
        float left = Math.max(0, (frameRect.left + offsetX) / scaleX);
        float top = Math.max(0, (frameRect.top + offsetY) / scaleY);
        float width = Math.min((frameRect.right + offsetX) / scaleX, srcBitmap.getWidth()) - left;
        float height = Math.min((frameRect.bottom + offsetY) / scaleY, srcBitmap.getHeight()) - top;
        return Bitmap.createBitmap(srcBitmap, (int) left, (int) top, (int) width, (int) height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs once per layoutFrame call; later resizes do not change the recorded size.
        if (needsRecalc) {
            initialFrameHeight = frameRect.bottom - frameRect.top;
            initialFrameWidth = frameRect.right - frameRect.left;
            needsRecalc = false;
        }
        // Dims the whole view; the frame area is cleared back to transparent below.
        canvas.drawColor(Color.argb(180, 0, 0, 0));
        // drawCorners leaves the paint at the corner width, so the outline width has to be reset
        // on every draw.
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1.0f));
        canvas.drawRect(frameRect, borderPaint);
        // The clear fill erases the inside half of the outline stroke, so only its outer half
        // stays visible, then the corners are drawn on top.
        canvas.drawRect(frameRect, clearPaint);
        drawCorners(canvas);
        if (dragging) {
            drawGrid(canvas);
        }
    }

    /**
     * Draws the two horizontal and two vertical lines that split the frame into thirds, dashed
     * 10dp on and 6dp off. Example: a frame from top 100 to bottom 400 gets horizontal lines at
     * 200 and 300.
     */
    private void drawGrid(Canvas canvas) {
        float width = frameRect.right - frameRect.left;
        float height = frameRect.bottom - frameRect.top;
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{DensityUtils.dpToPx(getContext(), 10.0f), DensityUtils.dpToPx(getContext(), 6.0f)}, 0.0f);
        gridPaint.setPathEffect(dashPathEffect);
        canvas.drawLine(frameRect.left, frameRect.top + (height / 3.0f), frameRect.left + width, frameRect.top + (height / 3.0f), gridPaint);
        canvas.drawLine(frameRect.left, frameRect.top + ((height / 3.0f) * 2.0f), frameRect.left + width, frameRect.top + ((height / 3.0f) * 2.0f), gridPaint);
        canvas.drawLine(frameRect.left + (width / 3.0f), frameRect.top, frameRect.left + (width / 3.0f), frameRect.top + height, gridPaint);
        canvas.drawLine(frameRect.left + ((width / 3.0f) * 2.0f), frameRect.top, frameRect.left + ((width / 3.0f) * 2.0f), frameRect.top + height, gridPaint);
    }


    /**
     * Each corner is two ticks of handleSize length pointing into the frame. Each tick is moved
     * inward by half the corner stroke, in integer division, so the thick line lies along the
     * inside of the frame edge; with a 9 pixel stroke the shift is 4.
     */
    private void drawCorners(Canvas canvas) {
        borderPaint.setStrokeWidth(cornerStrokeWidth);
        //左上角
        drawTick(canvas, frameRect.left, frameRect.top + cornerStrokeWidth / 2, handleSize, 0);
        drawTick(canvas, frameRect.left + cornerStrokeWidth / 2, frameRect.top, 0, handleSize);
        //右上角
        drawTick(canvas, frameRect.right, frameRect.top + cornerStrokeWidth / 2, -handleSize, 0);
        drawTick(canvas, frameRect.right - cornerStrokeWidth / 2, frameRect.top, 0, handleSize);
        //右下角
        drawTick(canvas, frameRect.right - cornerStrokeWidth / 2, frameRect.bottom, 0, -handleSize);
        drawTick(canvas, frameRect.right, frameRect.bottom - cornerStrokeWidth / 2, -handleSize, 0);
        //左下角
        drawTick(canvas, frameRect.left, frameRect.bottom - cornerStrokeWidth / 2, handleSize, 0);
        drawTick(canvas, frameRect.left + cornerStrokeWidth / 2, frameRect.bottom, 0, -handleSize);
    }

    /**
     * @param x       起始坐标 的x轴位置
     * @param y       起始坐标 的y轴位置
     * @param offsetX x轴方向增量 即长度
     * @param offsetY y轴方向增量 即高度
     */
    private void drawTick(Canvas canvas, float x, float y, int offsetX, int offsetY) {
        // offsetX and offsetY are signed, so a negative length draws the tick to the left or
        // upward.
        canvas.drawLine(x, y, x + offsetX, y + offsetY, borderPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Corner drags are handled first; only events they do not consume can reach the gesture
        // detector.
        boolean handle = handleTouch(event);
        // Events that are not consumed and fall outside the frame grown by 60 pixels on each side
        // return false. On a down event that makes the view miss the rest of that gesture.
        if (handle || !new RectF(frameRect.left - 60, frameRect.top - 60, frameRect.right + 60, frameRect.bottom + 60)
                .contains(event.getX(), event.getY())) {
            return handle;
        }
        // Inside the grown area the detector sees the event and true is returned, so later moves
        // arrive and scrolls move the whole frame.
        gestureDetector.onTouchEvent(event);
        return true;
    }


    private boolean handleTouch(MotionEvent event) {
        int action = event.getAction();
        boolean consume = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                dragging = true;

                // Hit area is a square of side 2 * handleSize centred on the touch; corners are
                // tested top-left, top-right, bottom-right, bottom-left, so when corners overlap
                // the earlier one wins.
                touchRect.set(event.getX() - handleSize, event.getY() - handleSize, event.getX() + handleSize, event.getY() + handleSize);
                if (touchRect.contains(frameRect.left, frameRect.top)) {
                    activeHandle = 1;
                    return true;
                } else if (touchRect.contains(frameRect.right, frameRect.top)) {
                    activeHandle = 2;
                    return true;
                } else if (touchRect.contains(frameRect.right, frameRect.bottom)) {
                    activeHandle = 3;
                    return true;
                } else if (touchRect.contains(frameRect.left, frameRect.bottom)) {
                    activeHandle = 4;
                    return true;
                }
                // A down event away from every corner is not consumed, so onTouchEvent can hand it
                // to the gesture detector for moving.
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activeHandle = -1;
                dragging = false;
                invalidate();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Delta from the previous event; it is taken before lastTouchX and lastTouchY are
                // updated.
                float offsetX = event.getX() - lastTouchX;
                float offsetY = event.getY() - lastTouchY;
                if (activeHandle != -1) {
                    resizeFrame(event.getX(), event.getY(), offsetX, offsetY);
                    consume = true;
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return consume;
            default:
                return false;
        }
    }

    /**
     * Ignores moves with no change and touches left of or above the view. With scaleRatio 0 the
     * held corner jumps to the touch point; otherwise one delta, picked by comparing the absolute
     * deltas, drives both sides of the held corner. Example, top-left with scaleRatio 2: deltas
     * (10, 30) have |x| < |y|, so left grows by 10 and top by 10 / 2 = 5.
     */
    private void resizeFrame(float x, float y, float offsetX, float offsetY) {
        if ((offsetX == 0 && offsetY == 0) || x < 0 || y < 0) {
            return;
        }
        switch (activeHandle) {
            case 1:  //拉拽左上角
                if (scaleRatio == 0) {
                    applyClampedFrame(x, y, frameRect.right, frameRect.bottom);
                } else {
                    if (Math.abs(offsetX) < Math.abs(offsetY))  //主要处理 x轴方向的变化
                        applyClampedFrame(frameRect.left + offsetX, frameRect.top + offsetX / scaleRatio, frameRect.right, frameRect.bottom);
                    else //主要处理 y轴方向的变化
                        applyClampedFrame(frameRect.left + offsetY * scaleRatio, frameRect.top + offsetY, frameRect.right, frameRect.bottom);
                }
                break;
            case 2: //拉拽右上角
                if (scaleRatio == 0) {
                    applyClampedFrame(frameRect.left, y, x, frameRect.bottom);
                } else {     //判断方向
                    // For the right-hand and lower corners the sign of each side change depends on
                    // whether the two deltas point in opposite directions, so growing and
                    // shrinking follow the drag direction.
                    if ((offsetX > 0 && offsetY < 0) || (offsetX < 0 && offsetY > 0)) { //下->右  ,  上->左
                        if (Math.abs(offsetX) < Math.abs(offsetY))//主要处理 x轴方向的变化
                            applyClampedFrame(frameRect.left, frameRect.top - offsetX / scaleRatio, frameRect.right + offsetX, frameRect.bottom);
                        else  //主要处理 y轴方向的变化
                            applyClampedFrame(frameRect.left, frameRect.top + offsetY, frameRect.right - offsetY * scaleRatio, frameRect.bottom);
                    } else {  //下->左  ,  上->右
                        if (Math.abs(offsetX) < Math.abs(offsetY))//主要处理 x轴方向的变化
                            applyClampedFrame(frameRect.left, frameRect.top + offsetX / scaleRatio, frameRect.right - offsetX, frameRect.bottom);
                        else  //主要处理 y轴方向的变化
                            applyClampedFrame(frameRect.left, frameRect.top + offsetY, frameRect.right - offsetY * scaleRatio, frameRect.bottom);
                    }
                }
                break;
            case 3: //拉拽右下角
                if (scaleRatio == 0) {
                    applyClampedFrame(frameRect.left, frameRect.top, x, y);
                } else {
                    if (Math.abs(offsetX) < Math.abs(offsetY))  //主要处理 x轴方向的变化
                        applyClampedFrame(frameRect.left, frameRect.top, frameRect.right + offsetX, frameRect.bottom + offsetX / scaleRatio);
                    else //主要处理 y轴方向的变化
                        applyClampedFrame(frameRect.left, frameRect.top, frameRect.right + offsetY * scaleRatio, frameRect.bottom + offsetY);
                }
                break;
            case 4:  //拉拽左下角
                if (scaleRatio == 0) {
                    applyClampedFrame(x, frameRect.top, frameRect.right, y);
                } else {  //判断方向
                    if ((offsetX < 0 && offsetY > 0) || (offsetX > 0 && offsetY < 0)) { //下->右  ,  上->左
                        if (Math.abs(offsetX) < Math.abs(offsetY))//主要处理 x轴方向的变化
                            applyClampedFrame(frameRect.left + offsetX, frameRect.top, frameRect.right, frameRect.bottom - offsetX / scaleRatio);
                        else  //主要处理 y轴方向的变化
                            applyClampedFrame(frameRect.left - offsetY * scaleRatio, frameRect.top, frameRect.right, frameRect.bottom + offsetY);
                    } else {   //下->左  ,  上->右
                        if (Math.abs(offsetX) < Math.abs(offsetY))//主要处理 x轴方向的变化
                            applyClampedFrame(frameRect.left - offsetX, frameRect.top, frameRect.right, frameRect.bottom + offsetX / scaleRatio);
                        else  //主要处理 y轴方向的变化
                            applyClampedFrame(frameRect.left - offsetY * scaleRatio, frameRect.top, frameRect.right, frameRect.bottom + offsetY);
                    }
                }
                break;
        }
    }

    /**
     * Rejects the whole change if any edge is negative. An axis that would fall below its minimum,
     * or in proportional mode exceed its initial size, keeps its old edges while the other axis
     * still changes. The result is then clamped to the view bounds less edgePadding, and the view
     * is redrawn.
     */
    private void applyClampedFrame(float newLeft, float newTop, float newRight, float newBottom) {

        if (newLeft < 0 || newTop < 0 || newRight < 0 || newBottom < 0) {
            return;
        }
        if (newBottom - newTop < getMinimumFrameHeight()) {
            newTop = frameRect.top;
            newBottom = frameRect.bottom;
        }
        if (newRight - newLeft < getMinimumFrameWidth()) {
            newLeft = frameRect.left;
            newRight = frameRect.right;
        }
        if (scaleRatio != 0) {
            if (newRight - newLeft > initialFrameWidth) {
                newLeft = frameRect.left;
                newRight = frameRect.right;
            }
            if (newBottom - newTop > initialFrameHeight) {
                newTop = frameRect.top;
                newBottom = frameRect.bottom;
            }
        }
        float realLeft = Math.max(edgePadding, newLeft);
        float realTop = Math.max(edgePadding, newTop);
        float realRight = Math.min(getWidth() - edgePadding, newRight);
        float realBottom = Math.min(getHeight() - edgePadding, newBottom);
        frameRect.set(realLeft, realTop, realRight, realBottom);
        invalidate();
    }

    /**
     * GestureDetector distances are previous position minus current, so a positive distanceX is a
     * leftward drag and the frame moves by the negated distances. Each distance is first cut so
     * the frame stops at the padded edges. Example: left 20, padding 0, distanceX 30 gives
     * distanceX 20, so the frame moves left by 20 and ends at 0.
     */
    private void moveFrame(float distanceX, float distanceY) {
        if (distanceX > 0) {
            if (frameRect.left - distanceX < edgePadding) {
                distanceX = frameRect.left - edgePadding;
            }
        } else if (frameRect.right - distanceX > getWidth() - edgePadding) {
            distanceX = (frameRect.right - getWidth()) + edgePadding;
        }
        if (frameRect.top - distanceY < edgePadding) {
            distanceY = frameRect.top - edgePadding;
        } else if (frameRect.bottom - distanceY > getHeight() - edgePadding) {
            distanceY = (frameRect.bottom - getHeight()) + edgePadding;
        }
        frameRect.offset(-distanceX, -distanceY);
        invalidate();
    }

    /**
     * Twice the handle size, divided by the ratio in proportional mode. Example: handleSize 48
     * pixels and ratio 0.5 gives a minimum height of 192.
     */
    private float getMinimumFrameHeight() {

        return scaleRatio != 0 ? handleSize * 2.0f / scaleRatio : handleSize * 2.0f;
    }

    /**
     * Four handle sizes, leaving room for the two corner ticks along the top and bottom edges.
     */
    private float getMinimumFrameWidth() {
        return handleSize * 4.0f;
    }

    /**
     * Reached only for events that handleTouch did not consume inside the grown frame area, so
     * dragging near the frame moves it.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            moveFrame(distanceX, distanceY);
            return true;
        }
    };

    /**
     * Only stores the ratio; the frame and its recorded initial size stay as they are until
     * layoutFrame and the next draw run.
     */
    public void setScaleRatio(float ratio) {
        scaleRatio = ratio;
    }
}
