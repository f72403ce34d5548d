/*
 * Holds one filter list entry as freely mutable fields, which stay null, 0 or false until they are
 * set.
 */
package com.syneno.db.bean

/** One colour filter of the filter list: its shown name, kind (1 lookup, 4 original, 7 toon) and package. */
class FilterBean {
    var name: String? = null
    var type: Int = 0
    var packageName: String? = null
    var isChecked: Boolean = false
    var unLock: Int = 0
}
