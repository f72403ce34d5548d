/*
 * Wraps a Runnable as a Kotlin () -> Unit function that runs it on invoke.
 */
package com.syneno.ui.fragment

internal class RunnableAction(private val runnable: Runnable) : () -> Unit {

    override fun invoke() {
        runnable.run()
    }
}
