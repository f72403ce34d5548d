/*
 * Reads a private field by name, searching the object's class and then its superclasses, so the
 * nearest declaration wins.
 */
package com.syneno

/** Reads a library object's private field (GPUImage keeps its filter settings and GL queues private). */
fun Any.privateField(name: String): Any? {
    var c: Class<*> = javaClass
    while (c.declaredFields.none { it.name == name }) c = c.superclass
    return c.getDeclaredField(name).apply { isAccessible = true }.get(this)
}
