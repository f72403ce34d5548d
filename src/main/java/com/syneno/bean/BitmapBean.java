/*
 * Carries a picked item between screens as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, with infoType before width and height. A field
 * added to one must go to the same place in the other, or every later field reads the wrong bytes.
 */
package com.syneno.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** A picked photo or video: where it is and what kind it is. Two beans are equal when they name the same file. */
public class BitmapBean implements Parcelable {
  public Uri uri;
  /** The media type code of the gallery's thumbnails. */
  public int type;
  public long date;
  public String path;
  public long time;
  public int degree;
  public long duration;
  /** Pixel size, where the screen using the bean has measured it. */
  public int width;
  public int height;
  private int infoType;

  public BitmapBean() {
  }

  protected BitmapBean(Parcel in) {
    uri = in.readParcelable(Uri.class.getClassLoader());
    type = in.readInt();
    date = in.readLong();
    path = in.readString();
    time = in.readLong();
    degree = in.readInt();
    duration = in.readLong();
    infoType = in.readInt();
    width = in.readInt();
    height = in.readInt();
  }

  public int getInfoType() {
    return infoType;
  }

  public void setInfoType(int infoType) {
    this.infoType = infoType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BitmapBean)) return false;
    BitmapBean other = (BitmapBean) o;
    // Type, size and the other fields play no part, so a video bean and an image bean with the
    // same uri and path are equal; two beans whose uri and path are both null are equal too.
    return Objects.equals(uri, other.uri) && Objects.equals(path, other.path);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields as equals, so equal beans give equal hashes.
    return Objects.hash(uri, path);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(uri, flags);
    dest.writeInt(type);
    dest.writeLong(date);
    dest.writeString(path);
    dest.writeLong(time);
    dest.writeInt(degree);
    dest.writeLong(duration);
    dest.writeInt(infoType);
    dest.writeInt(width);
    dest.writeInt(height);
  }

  @Override
  public int describeContents() {
    // Nothing written is a file descriptor, so no content flags are reported.
    return 0;
  }

  public static final Creator<BitmapBean> CREATOR = new Creator<BitmapBean>() {
    @Override
    public BitmapBean createFromParcel(Parcel in) {
      return new BitmapBean(in);
    }

    @Override
    public BitmapBean[] newArray(int size) {
      return new BitmapBean[size];
    }
  };
}
