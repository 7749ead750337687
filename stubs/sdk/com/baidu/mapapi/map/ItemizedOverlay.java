package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu Map SDK's ItemizedOverlay, written from the project's calls only.
 * Keeps its items in insertion order, draws each item's drawable at its point and anchor, and
 * calls onTap(index) for a tap on an item's drawable (the topmost, i.e. last added, first).
 */
public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    /** Size used for a drawable without an intrinsic size. */
    private static final int FALLBACK_SIZE = 24;

    private final Drawable mDefaultMarker;
    private final MapView mOwner;
    private final List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        mDefaultMarker = defaultMarker;
        mOwner = mapView;
    }

    public Item getItem(int index) {
        return mItems.get(index);
    }

    public void addItem(Item item) {
        mItems.add(item);
        mOwner.invalidate();
    }

    /**
     * Redraws after the item's point, drawable or anchor changed.
     */
    public void updateItem(Item item) {
        mOwner.invalidate();
    }

    public boolean removeItem(Item item) {
        boolean removed = mItems.remove(item);
        mOwner.invalidate();
        return removed;
    }

    public boolean removeAll() {
        mItems.clear();
        mOwner.invalidate();
        return true;
    }

    /**
     * A copy, in insertion order.
     */
    public ArrayList<Item> getAllItem() {
        return new ArrayList<Item>(mItems);
    }

    /**
     * Centre of the box around all item points; null when there are none.
     */
    public GeoPoint getCenter() {
        if (mItems.isEmpty()) {
            return null;
        }
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
        for (Item item : mItems) {
            GeoPoint p = item.getPoint();
            minLat = Math.min(minLat, p.getLatitudeE6());
            maxLat = Math.max(maxLat, p.getLatitudeE6());
            minLon = Math.min(minLon, p.getLongitudeE6());
            maxLon = Math.max(maxLon, p.getLongitudeE6());
        }
        return new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLon + maxLon) / 2));
    }

    /**
     * Called with the index of a tapped item. Returns true when the tap was handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    void draw(Canvas canvas, MapView mapView) {
        for (Item item : mItems) {
            Drawable drawable = drawableOf(item);
            Rect bounds = boundsOf(item, drawable, mapView);
            if (bounds != null) {
                drawable.setBounds(bounds);
                drawable.draw(canvas);
            }
        }
    }

    @Override
    boolean tapAt(int x, int y, MapView mapView) {
        List<Item> items = new ArrayList<Item>(mItems);
        for (int i = items.size() - 1; i >= 0; i--) {
            Rect bounds = boundsOf(items.get(i), drawableOf(items.get(i)), mapView);
            if (bounds != null && bounds.contains(x, y)) {
                return onTap(i);
            }
        }
        return false;
    }

    private Drawable drawableOf(Item item) {
        return item.mDrawable != null ? item.mDrawable : mDefaultMarker;
    }

    private Rect boundsOf(Item item, Drawable drawable, MapView mapView) {
        if (drawable == null || item.getPoint() == null) {
            return null;
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : FALLBACK_SIZE;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : FALLBACK_SIZE;
        Point p = mapView.getProjection().toPixels(item.getPoint(), null);
        int left = p.x - Math.round(item.mAnchorU * w);
        int top = p.y - Math.round(item.mAnchorV * h);
        return new Rect(left, top, left + w, top + h);
    }
}
