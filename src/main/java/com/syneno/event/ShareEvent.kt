package com.syneno.event

/** Posted by the share screen; the editor whose share carried [key] closes. */
class ShareEvent(val key: String?)
