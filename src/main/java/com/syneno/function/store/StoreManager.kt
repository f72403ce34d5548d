package com.syneno.function.store

/** The app's store of downloadable content. */
class StoreManager private constructor() {
    fun initStorage() {}

    fun onScreenOff() {}

    fun onUserPresent() {}

    companion object {
        private val instance = StoreManager()

        @JvmStatic
        fun getInstance(): StoreManager = instance
    }
}
