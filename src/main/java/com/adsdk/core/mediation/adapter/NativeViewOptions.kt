package com.adsdk.core.mediation.adapter

/** Layout options a caller may hand to registerView; no adapter here reads any. */
class NativeViewOptions
