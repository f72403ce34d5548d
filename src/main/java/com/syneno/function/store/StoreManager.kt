/*
 * Hands out one instance made eagerly. getStorageDir builds the folder's File anew from the
 * external storage root on every call, and initStorage creates it, doing nothing when it already
 * exists.
 */
package com.syneno.function.store

import android.os.Environment
import java.io.File

/** The app's folder on external storage, made once storage may be written. */
class StoreManager private constructor() {
    fun initStorage() {
        getStorageDir().mkdirs()
    }

    /** Where the app saves what it makes. */
    fun getStorageDir(): File = File(Environment.getExternalStorageDirectory(), "Syneno")

    fun onScreenOff() {}

    fun onUserPresent() {}

    companion object {
        private val instance = StoreManager()

        @JvmStatic
        fun getInstance(): StoreManager = instance
    }
}
