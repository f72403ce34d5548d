package com.syneno.ad.flow

/** Where a feed ad goes: the 1-based section of the grid and the item count in it before the ad. */
class AdPosition(val section: Int, val index: Int)
