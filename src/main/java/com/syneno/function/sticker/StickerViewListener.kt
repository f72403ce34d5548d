/*
 * Declares the calls a sticker panel makes on the sticker layer. They cover showing the source,
 * applying or resetting effects and the selected emoji's alpha and size. They also run a paint
 * session with mode, style, width, undo, redo, confirm and cancel, and register the panel's
 * setting listener.
 */
package com.syneno.function.sticker

import com.syneno.function.edit.EditBean
import com.syneno.function.sticker.emoji.ui.EmojiStickerUi

/** What a sticker panel asks of the layer that holds the stickers (the selected emoji's effects and paint). */
interface StickerViewListener {
    fun setShowSrc(showSrc: Boolean)
    fun resetEffect()
    fun applyEmojiAction()
    fun setEmojiAlpha(alpha: Float)
    fun setEmojiSize(size: Float)
    fun setPaintMode(mode: Int)
    fun setPaintStyle(style: Int)
    fun undoEmojiPaint()
    fun redoEmojiPaint()
    fun resetEmojiPaint()
    fun getCurrentBean(): EditBean?
    fun setCanPaint(canPaint: Boolean)
    fun confirmPaint()
    fun cancelPaint()
    fun setStickerEditSettingListener(listener: EmojiStickerUi.EmojiSettingListener?)
    fun setPaintWidth(width: Int)
    fun setDrawPaintWidthCircle(draw: Boolean)
}
