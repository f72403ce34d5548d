package com.syneno.bean

import java.io.Serializable

/** One help entry: its title, its details and whether the entry asks if it solved the problem. */
class HelpCenterItem(val title: String?, val details: String?, val isShowSolve: Boolean) : Serializable
