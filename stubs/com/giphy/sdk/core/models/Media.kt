// Stand-in for the Giphy core SDK's Media model (com.giphy.sdk:core, not served): one GIF of the
// local catalogue that GPHApiClient answers from.
package com.giphy.sdk.core.models

import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.core.models.enums.RenditionType

/**
 * Only id, type, title, tags and images are kept; Giphy's Media keeps every argument as a
 * property.
 */
class Media(
    val id: String,
    val type: MediaType?,
    slug: String?,
    url: String?,
    bitlyGifUrl: String?,
    bitlyUrl: String?,
    embedUrl: String?,
    source: String?,
    val title: String?,
    rating: RatingType?,
    contentUrl: String?,
    val tags: List<String>?,
    featuredTags: List<String>?,
    user: Any?,
    val images: Images,
    analyticsResponsePayload: String?
) {
    /** Stickers, texts and emoji are drawn over a photo; GIFs fill their box. */
    val isSticker: Boolean
        get() = type != null && type != MediaType.gif

    fun imageWithRenditionType(type: RenditionType): Image? = when (type) {
        RenditionType.original -> images.original
        RenditionType.fixedHeight -> images.fixedHeight
    }
}
