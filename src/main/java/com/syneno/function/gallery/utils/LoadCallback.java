/*
 * Reports the start of a load, an error message, and the end of the load.
 */
package com.syneno.function.gallery.utils;

public interface LoadCallback {
  void onStart();
  void onError(String error);
  void onFinish();
}
