/*
 * Keeps an immutable record of one of the app's files, filled once by the constructor. All four
 * fields are final, so a changed file needs a new instance.
 */
package com.syneno.bean;

import java.io.Serializable;

/** A file of the app's own: its size, when it was made, where it is and where it was before. */
public class LocalMedia implements Serializable {
  private final long size;
  private final long time;
  private final String path;
  private final String sourcePath;

  public LocalMedia(long size, long time, String path, String sourcePath) {
    this.size = size;
    this.time = time;
    this.path = path;
    this.sourcePath = sourcePath;
  }

  public long getTime() {
    return time;
  }

  public String getPath() {
    return path;
  }
}
