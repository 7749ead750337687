/*
 * Adapts a list of MenuInfo, held by reference from the caller, to menu rows. Recycled row views
 * are reused, and icon, name and click handler are set again on every getView call.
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
import com.bratara.MTSafe.datastructure.MenuInfo;

import java.util.List;

/**
 * Rows of the popup main menu: the item's icon (MenuInfo.Id, a drawable) and its name. A click on
 * a row runs that item's ClickListener.
 */
public class MenuAdapter extends BaseAdapter {
    private List<MenuInfo> mItems;
    private LayoutInflater mInflater;

    public MenuAdapter(List<MenuInfo> items, Context context) {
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
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_menu, parent, false);
        }
        MenuInfo item = mItems.get(position);
        ((ImageView) convertView.findViewById(R.id.ItemImage)).setImageResource(item.Id);
        ((TextView) convertView.findViewById(R.id.ItemText)).setText(item.Name);
        // Set on every bind because a recycled row still carries the listener of the item it
        // showed before.
        convertView.setOnClickListener(item.ClickListener);
        return convertView;
    }
}
