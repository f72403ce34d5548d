/*
 * Subclasses put their work in onSingleClick. onClick is final, so the time check runs before
 * every click.
 */
package com.syneno.function.gallery.ui;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores a second click within half a second of the first. */
public abstract class SingleClickListener implements View.OnClickListener {
  private long lastClick;

  @Override
  public final void onClick(View v) {
    long now = SystemClock.elapsedRealtime();
    // elapsedRealtime is not affected by wall-clock changes. With clicks at 1000 ms and 1300 ms,
    // the action runs once.
    if (now - lastClick >= 500) {
      lastClick = now;
      onSingleClick(v);
    }
  }

  public abstract void onSingleClick(View v);
}
