/*
 * Holds three mutable channel values. The constructor does not clamp them, so keeping them within
 * 0 to 255 is up to the caller.
 */
package com.syneno.function.camera.face.model;

/** An average colour, 0 to 255 a channel. */
public class ColorSample {
    public int red;
    public int green;
    public int blue;

    public ColorSample(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
