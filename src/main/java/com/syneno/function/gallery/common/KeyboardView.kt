/*
 * Builds a numeric keypad from child views declared in XML. onFinishInflate looks up ten digit
 * keys, a space key and a delete key by id, makes this view their click handler and enlarges the
 * text of direct TextView children. onClick turns a digit key's label into an Int for onNumber and
 * reports the delete key through onDelete, both through onKeyboardClick.
 */
package com.syneno.function.gallery.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syneno.R

class KeyboardView @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyleAttr: Int = 0,
                                             defStyleRes: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener {
    private var key1: TextView? = null
    private var key2: TextView? = null
    private var key3: TextView? = null
    private var key4: TextView? = null
    private var key5: TextView? = null
    private var key6: TextView? = null
    private var key7: TextView? = null
    private var key8: TextView? = null
    private var key9: TextView? = null
    private var key0: TextView? = null
    private var keySpace: TextView? = null
    private var keyDelete: ImageView? = null

    private val textSize = 72F

    var onKeyboardClick: OnKeyboardClickListener? = null

    /**
     * The ids only resolve after the children are inflated, so this work cannot run in the
     * constructor. A KeyboardView without those children leaves every key field null, and the safe
     * calls below then do nothing.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        key1 = findViewById(R.id.keyboard_key_1)
        key2 = findViewById(R.id.keyboard_key_2)
        key3 = findViewById(R.id.keyboard_key_3)
        key4 = findViewById(R.id.keyboard_key_4)
        key5 = findViewById(R.id.keyboard_key_5)
        key6 = findViewById(R.id.keyboard_key_6)
        key7 = findViewById(R.id.keyboard_key_7)
        key8 = findViewById(R.id.keyboard_key_8)
        key9 = findViewById(R.id.keyboard_key_9)
        key0 = findViewById(R.id.keyboard_key_0)
        keySpace = findViewById(R.id.keyboard_key_space)
        keyDelete = findViewById(R.id.keyboard_key_del)

        key1?.setOnClickListener(this)
        key2?.setOnClickListener(this)
        key3?.setOnClickListener(this)
        key4?.setOnClickListener(this)
        key5?.setOnClickListener(this)
        key6?.setOnClickListener(this)
        key7?.setOnClickListener(this)
        key8?.setOnClickListener(this)
        key9?.setOnClickListener(this)
        key0?.setOnClickListener(this)
        keyDelete?.setOnClickListener(this)

        // Only direct children are checked, so TextViews nested inside row containers keep their
        // own size. The float overload of textSize is in sp, so matching children get 72sp.
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            if (v is TextView) {
                v.textSize = textSize
            }
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.keyboard_key_1 || id == R.id.keyboard_key_2 ||
                id == R.id.keyboard_key_3 || id == R.id.keyboard_key_4 ||
                id == R.id.keyboard_key_5 || id == R.id.keyboard_key_6 ||
                id == R.id.keyboard_key_7 || id == R.id.keyboard_key_8 ||
                id == R.id.keyboard_key_9 || id == R.id.keyboard_key_0) {
            // The number sent is parsed from the key's displayed text, not its id, so a key
            // labelled "7" reports 7 and a label that is not an integer sends nothing.
            val key = (v as? TextView)?.text?.toString()?.toIntOrNull()
            if (key != null) {
                onKeyboardClick?.onNumber(key)
            }
        } else if (id == R.id.keyboard_key_del) {
            onKeyboardClick?.onDelete()
        }
    }

    interface OnKeyboardClickListener {
        public fun onNumber(number: Int)
        public fun onDelete()
    }

}
