/*
 * Wraps named SharedPreferences files with typed read and write helpers. The companion finds a
 * file by name, keeps it in a soft-reference cache so repeat lookups can reuse it, and builds a
 * new PrefHelper around it on every call. Writes either go through a one-off editor per call,
 * applied in the background or committed on the calling thread, or are batched: put calls on a
 * caller's editor, or on PrefEditor, gather changes until apply or commit is called.
 */
package com.android.absbase.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import com.android.absbase.App
import java.lang.ref.SoftReference

class PrefHelper private constructor(private val preferences: SharedPreferences, private val spName: String) {
  companion object {
    @JvmStatic
    val default: PrefHelper
      get() {
        val spFileName: String
        val context = App.context
        // Older versions build the name by hand as the package name plus "_preferences", matching
        // the platform's default file name.
        spFileName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          PreferenceManager.getDefaultSharedPreferencesName(context)
        } else {
          context.packageName + "_preferences"
        }
        return get(spFileName)
      }
    @JvmStatic
    val prefCommon: PrefHelper
      get() = get()
    /**
     * Soft references let the system drop cached preferences under memory pressure; get then loads
     * the file again.
     */
    private val cache: HashMap<String, SoftReference<SharedPreferences>> = HashMap()
    private var mode = 2
    /**
     * Name used when get is called with no argument, and so by prefCommon.
     */
    private var defaultName = "PrefCommon"

    @JvmStatic
    operator fun get(spName: String = defaultName): PrefHelper {
      // A missing entry, or one whose reference was cleared, yields null here and falls through to
      // loading the file.
      var sp = cache[spName]?.get()
      sp = if (sp != null) {
        sp
      } else {
        val preferences = App.context.getSharedPreferences(spName, Context.MODE_PRIVATE)
        cache[spName] = SoftReference(preferences)
        preferences
      }
      // A new wrapper is built on every call, so wrappers for one name read the same cached
      // preferences while the entry lives.
      return PrefHelper(sp!!, spName)
    }

    /**
     * Skips the cache and returns the platform preferences opened in multi-process mode.
     */
    fun getRawPreferences(spName: String): SharedPreferences {
      return App.context.getSharedPreferences(spName, Context.MODE_MULTI_PROCESS)
    }

    private const val DEFAULT_MODE = 1
  }

  /**
   * Edit [SharedPreferences.Editor]
   *
   * @return [SharedPreferences.Editor]
   */
  fun edit(): SharedPreferences.Editor {
    // Each call opens a separate editor; its changes are saved only by apply or commit on that
    // same editor.
    return preferences.edit()
  }

  /**
   * 保存值到 editor
   *
   * @param editor SharedPreferences.Editor
   * @param key String
   * @param value Int
   * @return PrefHelper
   */
  fun putInt(editor: SharedPreferences.Editor, key: String, value: Int): PrefHelper {
    // Only stages the value on the caller's editor and returns this for chaining; nothing is saved
    // until apply(editor) or the editor's own commit.
    editor.putInt(key, value)
    return this
  }

  fun putString(editor: SharedPreferences.Editor, key: String, value: String): PrefHelper {
    editor.putString(key, value)
    return this
  }

  /**
   * Saves the staged changes to memory at once and to disk in the background.
   */
  fun apply(editor: SharedPreferences.Editor) {
    editor.apply()
  }

  /**
   * apply returns before the file is written, so a disk failure is not reported to the caller.
   */
  fun putBooleanAsync(key: String, value: Boolean) {
    this.edit().putBoolean(key, value).apply()
  }

  /**
   * commit writes on the calling thread and blocks until done; its success result is discarded.
   */
  fun putBooleanSync(key: String, value: Boolean) {
    this.edit().putBoolean(key, value).commit()
  }

  fun putIntAsync(key: String, value: Int) {
    this.edit().putInt(key, value).apply()
  }

  fun putIntSync(key: String, value: Int) {
    this.edit().putInt(key, value).commit()
  }

  fun putLongAsync(key: String, value: Long): Unit {
    this.edit().putLong(key, value).apply()
  }

  fun putStringAsync(key: String, value: String) {
    this.edit().putString(key, value).apply()
  }

  fun getString(key: String, defaultValue: String?): String? {
    return preferences.getString(key, defaultValue)
  }

  fun getBoolean(key: String, defaultValue: Boolean): Boolean {
    return preferences.getBoolean(key, defaultValue)
  }

  @JvmOverloads
  fun getInt(key: String, defaultValue: Int = -1): Int {
    return preferences.getInt(key, defaultValue)
  }

  fun getLong(key: String, defaultValue: Long = -1L): Long {
    return preferences.getLong(key, defaultValue)
  }

  /**
   * Same lookups as the get methods, except that readString takes only a non-null default.
   */
  fun readString(key: String, defaultValue: String): String? {
    return preferences.getString(key, defaultValue)
  }

  fun readBoolean(key: String, defaultValue: Boolean): Boolean {
    return preferences.getBoolean(key, defaultValue)
  }

  fun readInt(key: String, defaultValue: Int): Int {
    return preferences.getInt(key, defaultValue)
  }

  fun readLong(key: String, defaultValue: Long): Long {
    return preferences.getLong(key, defaultValue)
  }

  /**
   * Gathers several changes on one editor from the wrapped helper, chaining put calls, until
   * commit or apply saves them together; instances come only from create.
   */
  class PrefEditor private constructor(private val sp: PrefHelper) {
    private val mode: Int = PrefHelper.mode
    private val editor: SharedPreferences.Editor = sp.edit()
    fun putBoolean(key: String, value: Boolean): PrefEditor {
      editor.putBoolean(key, value)
      return this
    }

    fun putInt(key: String, value: Int): PrefEditor {
      editor.putInt(key, value)
      return this
    }

    fun putLong(key: String, value: Long): PrefEditor {
      editor.putLong(key, value)
      return this
    }

    fun putString(key: String, value: String): PrefEditor {
      editor.putString(key, value)
      return this
    }

    /**
     * Blocks until the write finishes and discards the success flag.
     */
    fun commit() {
      editor.commit()
    }

    fun apply() {
      editor.apply()
    }

    companion object {
      fun create(sp: PrefHelper): PrefEditor {
        return PrefEditor(sp)
      }
    }

  }
}
