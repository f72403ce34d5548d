// Stand-in for the Giphy core SDK's enums (com.giphy.sdk:core, not served).
package com.giphy.sdk.core.models.enums

enum class MediaType { gif, sticker, text, emoji }

/**
 * Giphy's RatingType also has pg, pg13, r and other ratings; only g exists here.
 */
enum class RatingType { g }

enum class LangType { arabic }

enum class RenditionType { original, fixedHeight }
