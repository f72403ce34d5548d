package com.syneno.ui.view

/** One page of the premium banner: type 4 shows the image [imageRes], type 3 plays the asset video [path]. */
class BannerItem(val type: Int, val imageRes: Int = 0, val path: String = "")
