package com.syneno.function.di.model;

/** How the editor's paths are drawn. */
public final class PathLayer {
    /** The dash of selection outlines, in screen pixels. */
    public static final float DASH_LENGTH = 10f;

    private PathLayer() {
    }
}
