/*
 * Adapts a list of GridItem, held by reference from the caller, to grid cells. Recycled cell views
 * are reused and their image and label are refilled on each bind, so changes the caller makes to
 * the list show after the adapter is notified.
 */
package com.bratara.MTSafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.datastructure.GridItem;

import java.util.List;

/**
 * Cells of the command option grid: the item's logo above its text. Clicks are left to the
 * GridView's OnItemClickListener.
 */
public class HomeGridViewAdapter extends BaseAdapter {
    private List<GridItem> mItems;
    private LayoutInflater mInflater;

    public HomeGridViewAdapter(List<GridItem> items, Context context) {
        this.mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item if the list is
        // reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the GridView attaches the cell itself; the parent is
            // passed so the cell's layout params are resolved.
            convertView = mInflater.inflate(R.layout.item_viewpager_icon, parent, false);
        }
        GridItem item = mItems.get(position);
        ((ImageView) convertView.findViewById(R.id.ItemImage)).setImageBitmap(item.getLogo());
        ((TextView) convertView.findViewById(R.id.ItemText)).setText(item.getText());
        return convertView;
    }
}
