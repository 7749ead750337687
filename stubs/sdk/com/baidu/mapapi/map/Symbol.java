package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK's Symbol, written from the project's calls only.
 * A surface symbol (fill colour plus outline) for circles, or a line symbol for polylines.
 */
public class Symbol {

    Color mFill;
    Stroke mStroke;
    Color mLineColor;
    int mLineWidth;

    public Symbol() {
    }

    /**
     * status and lineWidth are kept by the SDK; the stand-in always fills and draws the outline
     * from stroke.
     */
    public void setSurface(Color fill, int status, int lineWidth, Stroke stroke) {
        mFill = fill;
        mStroke = stroke;
    }

    public void setLineSymbol(Color color, int width) {
        mLineColor = color;
        mLineWidth = width;
    }

    /**
     * Colour channels 0..255.
     */
    public class Color {

        public int red;
        public int green;
        public int blue;
        public int alpha;

        public Color() {
        }

        public Color(int argb) {
            alpha = (argb >>> 24) & 0xff;
            red = (argb >> 16) & 0xff;
            green = (argb >> 8) & 0xff;
            blue = argb & 0xff;
        }

        int toArgb() {
            return (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);
        }
    }

    public static class Stroke {

        final int mWidth;
        final Color mColor;

        public Stroke(int width, Color color) {
            mWidth = width;
            mColor = color;
        }
    }
}
