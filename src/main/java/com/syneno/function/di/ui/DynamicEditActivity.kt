/*
 * Hosts one DynamicImageFragment that edits the BitmapBean passed under the "images" extra. The
 * companion start method puts the bean into the intent, and onCreate reads it back and finishes
 * when it is missing. onStart attaches the fragment under the "dynamic_fragment" tag and passes
 * the bean on as "source_bean". Key presses go to that fragment first through KeyEventHandler.
 */
package com.syneno.function.di.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentManager
import com.syneno.R
import com.syneno.app.Base2Activity
import com.syneno.bean.BitmapBean

class DynamicEditActivity : Base2Activity() {

    private var bitmapBean: BitmapBean? = null

    private var imagePath: String? = null
    private var fragmentManager: FragmentManager? = null

    /**
     * Looks up the fragment by the same tag addDynamicFragment uses, and gives null until onCreate
     * has set fragmentManager.
     */
    private fun findDynamicFragment() = if ((fragmentManager != null)) fragmentManager?.findFragmentByTag("dynamic_fragment") else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic_image)
        val extras = intent.extras
        if (extras != null) {
            bitmapBean = extras.getParcelable<BitmapBean>("images")
        }
        // Without a bean there is nothing to edit, so the activity closes, and imagePath is set
        // only when a bean exists.
        if (bitmapBean == null) {
            finish()
        } else {
            imagePath = bitmapBean?.path
        }
        fragmentManager = supportFragmentManager
    }

    override fun onStart() {
        super.onStart()
        addDynamicFragment()
    }

    private fun addDynamicFragment() {
        // onStart runs each time the activity becomes visible, and the manager restores the
        // fragment after recreation, so the tag check keeps a second copy from being added.
        if ((fragmentManager?.findFragmentByTag("dynamic_fragment") == null)) {
            val f = DynamicImageFragment()
            f.arguments = Bundle().apply {
                putParcelable("source_bean", bitmapBean)
            }
            fragmentManager?.beginTransaction()?.add(R.id.content, f, "dynamic_fragment")?.commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The fragment sees the key first, and when it returns true the activity's default key
        // handling is skipped.
        val handler = findDynamicFragment() as? KeyEventHandler
        if (handler != null && handler.handleKeyDown(keyCode, event)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    interface KeyEventHandler {
        fun handleKeyDown(keyCode: Int, event: KeyEvent): Boolean
    }

    companion object {
        /** Opens the editor on the picked photo. */
        @JvmStatic
        fun start(context: Context, bean: BitmapBean) {
            context.startActivity(Intent(context, DynamicEditActivity::class.java).putExtra("images", bean))
        }
    }

}
