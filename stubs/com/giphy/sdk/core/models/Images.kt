// Stand-in for the Giphy core SDK's Images/Image models (com.giphy.sdk:core, not served): the
// renditions of one catalogue GIF, each a file with its size.
package com.giphy.sdk.core.models

/**
 * Giphy's Images has many more renditions, such as fixedWidth and downsized; only original and
 * fixedHeight exist here.
 */
class Images(val original: Image? = null, val fixedHeight: Image? = null)

class Image(val gifUrl: String?, val webPUrl: String?, val width: Int, val height: Int)
