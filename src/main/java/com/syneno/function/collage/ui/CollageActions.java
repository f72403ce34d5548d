/*
 * Declares the actions a collage controller offers: selecting and clearing an editor, scaling,
 * moving and transforming it, undo and redo with a history push, reset, and loading bitmaps.
 */
package com.syneno.function.collage.ui;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface CollageActions {

  void select(CollageEditor editor);

  void clearSelection();

  void scale(CollageEditor editor, float value, float degree);

  void transform(CollageEditor editor, float dx, float dy, float sx, float sy);

  void translate(float dx, float dy);

  void undo();

  void redo();

  void reset();

  void setBitmaps(ArrayList<Bitmap> bitmaps);

  void pushHistory();

}
