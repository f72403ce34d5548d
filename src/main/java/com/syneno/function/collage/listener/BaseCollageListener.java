/*
 * Declares the gesture callbacks that a collage cell implements: positions, scroll distances,
 * scale factors and turn angles come in as floats, only onFling takes the raw MotionEvents, and
 * most callbacks return a boolean.
 */
package com.syneno.function.collage.listener;

import android.view.MotionEvent;

/**
 * The touches a collage cell takes from the collage screen, in the cell's own coordinates. Panning
 * stops from onScrollBegin until the next onTouchDown, onTouchUp or clampToBounds.
 */
public interface BaseCollageListener {
  boolean hasChanged();

  /** The last two arguments are the distance moved since the last call, old minus new. */
  boolean onScroll(float e1x, float e1y, float e2x, float e2y, float distanceX, float distanceY);

  boolean onScale(float x, float y, float factor);

  boolean onScrollBegin(float x, float y);

  void onTouchDown(float x, float y);

  void onTouchUp();

  void clampToBounds(float x, float y);

  void onDragEnd();

  boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

  /** The fingers' turn since the last call in degrees, counterclockwise on screen. */
  boolean onRotateDelta(float degrees);

  void onDoubleTap(float x, float y);

  boolean onSingleTap(float x, float y);

  boolean onSingleTapUp(float x, float y);

  boolean canScroll(float x, float y);
}
