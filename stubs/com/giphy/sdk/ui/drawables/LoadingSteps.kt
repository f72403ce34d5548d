// Stand-in for the Giphy UI SDK's loading steps (com.giphy.sdk:ui, not served): which rendition a
// thumbnail loads, stickers their original and GIFs the fixed-height one.
package com.giphy.sdk.ui.drawables

import com.giphy.sdk.core.models.enums.RenditionType

class LoadStep(val type: RenditionType)

object LoadingSteps {
    val stickerSteps = listOf(LoadStep(RenditionType.original))
    val gifSteps = listOf(LoadStep(RenditionType.fixedHeight))
}
