/*
 * Single-method callback that receives the new visible state after a toggle.
 */
package com.syneno.function.collage.ui;

public interface OnToggleListener {
  void onToggle(boolean visible);
}
