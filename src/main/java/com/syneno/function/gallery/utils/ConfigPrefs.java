/*
 * Static helpers that read and write values in the private SharedPreferences file named "config".
 * The file is opened from the first Context passed in and reused by every later call. Longs and
 * ints are stored directly. Other objects go through Java serialization and Base64 into a string,
 * and getObject reverses that path. Writes use commit, so each one blocks until it is stored and
 * reports whether it succeeded.
 */
package com.syneno.function.gallery.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigPrefs {

  private static SharedPreferences prefs;
  private static String TAG = "D";

  public ConfigPrefs() {
  }

  public static void putLong(Context context, String key, long value) {
    // Because prefs is static, only the first caller's Context opens the file and later Contexts
    // are ignored.
    if (prefs == null) {
      prefs =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    prefs.edit().putLong(key, value).commit();
  }

  public static void putInt(Context context, String key, int value) {
    if (prefs == null) {
      prefs =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    prefs.edit().putInt(key, value).commit();
  }

  public static int getInt(Context context, String key, int defValue) {
    if (prefs == null) {
      prefs =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    return prefs.getInt(key, defValue);
  }

  public static long getLong(Context context, String key, long defValue) {
    if (prefs == null) {
      prefs =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    return prefs.getLong(key, defValue);
  }

  public static boolean putObject(Context context, String key, Object object) {
    if (prefs == null) {
      prefs =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    // A null object removes the key instead of storing anything, so a later getObject for it
    // returns null.
    if (object == null) {
      return prefs.edit().remove(key).commit();
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos;
    try {
      oos = new ObjectOutputStream(baos);
      oos.writeObject(object);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }

    String objectBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

    try {
      baos.close();
      oos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    SharedPreferences.Editor editor = prefs.edit();
    
    editor.putString(key, objectBase64);
    return editor.commit();
  }

  public static Object getObject(Context context, String key) {
    if (prefs == null) {
      prefs =  context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    try {

      String objectBase64 = prefs.getString(key, "");
      // A missing key gives the empty default and returns null. A malformed string or a class that
      // can't be loaded ends in the catch and also returns null.
      if (objectBase64 != null && !objectBase64.equals("")) {
        byte[] base64Bytes = Base64.decode(objectBase64.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object object = ois.readObject();
        bais.close();
        ois.close();
        return object;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
