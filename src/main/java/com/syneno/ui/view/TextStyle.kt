package com.syneno.ui.view

/** How a banner page's title is drawn: text size in sp, height and top margin in dp, colour. */
class TextStyle(val textSize: Int, val height: Int, val marginTop: Int, val textColor: Int)
