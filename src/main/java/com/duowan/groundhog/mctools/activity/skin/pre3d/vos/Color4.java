package com.duowan.groundhog.mctools.activity.skin.pre3d.vos;

/**
 * A colour of four channels, 0 to 255 each (the scene's background, a light's parts).
 */
public class Color4 {
    public int r;
    public int g;
    public int b;
    public int a;

    public Color4(int r, int g, int b, int a) {
        setAll(r, g, b, a);
    }

    public void setAll(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /** Takes an ARGB value, e.g. 0xc0000000 is black at three quarters opacity. */
    public void setColor(long argb) {
        setAll((int) (argb >> 16) & 0xff, (int) (argb >> 8) & 0xff, (int) argb & 0xff, (int) (argb >> 24) & 0xff);
    }

    /** The four channels as fractions of 1, the form GL takes. */
    public float[] toFloats() {
        return new float[]{r / 255f, g / 255f, b / 255f, a / 255f};
    }
}
