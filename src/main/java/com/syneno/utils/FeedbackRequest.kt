package com.syneno.utils

import com.syneno.bean.BitmapBean

/** What the feedback form sends: the feedback types, the description and the attached images. */
class FeedbackRequest(val types: ArrayList<LabelItem>, val description: String, val images: ArrayList<BitmapBean>)
