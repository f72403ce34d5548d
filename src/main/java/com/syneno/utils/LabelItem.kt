package com.syneno.utils

/** A feedback type: its name, its sub types (null when it has none) and whether it is chosen. */
class LabelItem(val name: String, val subItems: ArrayList<LabelItem>?, var isSelected: Boolean)
