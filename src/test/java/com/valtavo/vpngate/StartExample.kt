/*
 * Runs the launcher path once and prints the class name of the screen reached, then, depth first,
 * the text of every visible, non-empty TextView on it.
 */
package com.valtavo.vpngate

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The README's start command, not a test: it runs the app from its launcher as its host would, with
 * the API stand-in, and prints the screen that the app reached with its texts.
 */
class StartExample : AppTest() {

    @Test
    fun start() {
        val screen = start<Activity>(launch())
        println("Showing: " + screen.javaClass.simpleName)
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        // A view that is not visible cuts off its whole subtree, so none of its children print.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
