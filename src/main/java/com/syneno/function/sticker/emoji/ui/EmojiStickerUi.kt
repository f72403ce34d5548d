/*
 * Holds only two listener interfaces, with no state or behaviour; the sticker layer calls one when
 * paint mode starts and the other while painting.
 */
package com.syneno.function.sticker.emoji.ui

import com.syneno.function.edit.EditBean

/** The emoji sticker panel's callbacks from the sticker layer. */
class EmojiStickerUi {
    /** The paint handle of an emoji was tapped: paint mode is on. */
    interface EmojiEditListener {
        fun onEditStart()
    }

    interface EmojiSettingListener {
        /** Another emoji was picked while painting. */
        fun onStickerSelected(bean: EditBean)

        /** A paint stroke was committed. */
        fun onEditFinished()
    }
}
