/*
 * GraphicsOverlay reads the package-private mSymbol directly.
 */
package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK's Graphic, written from the project's calls only.
 * A geometry with the symbol it is drawn with.
 */
public class Graphic {

    private final Geometry mGeometry;
    final Symbol mSymbol;

    public Graphic(Geometry geometry, Symbol symbol) {
        mGeometry = geometry;
        mSymbol = symbol;
    }

    public Geometry getGeometry() {
        return mGeometry;
    }
}
