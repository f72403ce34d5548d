/*
 * Reads itemTitle and itemSwitch from the styled attributes to build a title that fills the row,
 * followed by an optional switch. setCheck and isCheck act only on the switch.
 */
package com.syneno.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.syneno.R

/** A settings row: its title (app:itemTitle) and, with app:itemSwitch, a switch showing its state. */
class SettingItem(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val switch: Switch?

    init {
        gravity = Gravity.CENTER_VERTICAL
        // Both attributes are read before recycle at the end of init.
        val a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem)
        // With weight 1 the title takes the free width, which pushes the switch to the end.
        addView(TextView(context).apply {
            text = a.getString(R.styleable.SettingItem_itemTitle)
            textSize = 16F
            setTextColor(resources.getColor(R.color.setting_text, null))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F))
        // The row takes the clicks; the switch only shows the state.
        switch = if (a.getBoolean(R.styleable.SettingItem_itemSwitch, false)) Switch(context).apply {
            isClickable = false
            isFocusable = false
        } else null
        switch?.let { addView(it) }
        // The attribute array must be returned once it has been read.
        a.recycle()
    }

    fun setCheck(check: Boolean) {
        switch?.isChecked = check
    }

    /**
     * Without a switch this is always false.
     */
    fun isCheck(): Boolean = switch?.isChecked == true
}
