/*
 * Carries one gallery item as a plain mutable holder. The setters fill it and the getters read it
 * back, with no checks or derived values. Every field keeps its Java default (null or 0) until it
 * is set, so an unset category reads as a picture. Unless they are set, the vault fields
 * sourcePath and category stay null and 0.
 */
package com.syneno.bean;

import android.net.Uri;

/** One photo or video of the gallery's grids, and how many times it sits in the selection. */
public class ThumbnailBean {
  /**
   * May stay null; uri and path are set separately and nothing here keeps them in step.
   */
  private Uri uri;
  /** A MediaTypeUtils type code. */
  private int type;
  /** When it was taken, in ms; the grids group by it. */
  private long date;
  private String path;
  private long time;
  private int degree;
  private long duration;
  private int infoType;
  private int selectCount;
  /** The folder it is in. */
  private String bucket;
  /** A vault item's path before it was moved in. */
  private String sourcePath;
  /** Where a vault item came from: 0 a picture, 1 a video source. */
  private int category;

  public Uri getUri() {
    return uri;
  }

  public void setUri(Uri uri) {
    this.uri = uri;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public int getDegree() {
    return degree;
  }

  public void setDegree(int degree) {
    this.degree = degree;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public int getInfoType() {
    return infoType;
  }

  public int getSelectCount() {
    return selectCount;
  }

  /**
   * Any value is accepted, negatives included. Nothing here ties the count to an actual selection,
   * so whoever changes the selection must update it.
   */
  public void setSelectCount(int selectCount) {
    this.selectCount = selectCount;
  }

  public String getBucket() {
    return bucket;
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  public String getSourcePath() {
    return sourcePath;
  }

  public void setSourcePath(String sourcePath) {
    this.sourcePath = sourcePath;
  }

  public int getCategory() {
    return category;
  }

  public void setCategory(int category) {
    this.category = category;
  }
}
