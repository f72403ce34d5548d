package com.syneno.bean

import android.graphics.Bitmap

/** One emoji of a sticker pack: its picture and the pack's package name. */
class EmojiBean(val packageName: String?, val bitmap: Bitmap)
