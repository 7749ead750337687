/*
 * Feeds a spinner with rows that each show the Name field of one SimpleTypeInfo from the list
 * given to the constructor.
 */
package com.bratara.MTSafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.datastructure.SimpleTypeInfo;

import java.util.ArrayList;

/**
 * 简单下拉列表适配器
 *
 */
public class SimpleSpinnerAdapter extends BaseAdapter {
    private ArrayList<SimpleTypeInfo> arraylist;
    private LayoutInflater mInflater;

    public ArrayList<SimpleTypeInfo> getList() {
        return arraylist;
    }

    /**
     * The list is kept by reference. Its elements must be SimpleTypeInfo, or the casts in getItem
     * and getView fail at run time.
     */
    public SimpleSpinnerAdapter(ArrayList itemslist, Context c) {
        this.arraylist = itemslist;
        mInflater = (LayoutInflater) c.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return arraylist.size();
    }

    public SimpleTypeInfo getItem(int position) {
        return arraylist.get(position);
    }

    /**
     * The position itself serves as the row id.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated on every call, without reusing convertView, and its only text is the
     * item's Name.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.main_spinner_item, null);
        SimpleTypeInfo item = arraylist.get(position);
        TextView tvName = (TextView) view.findViewById(R.id.spinner_nametext);
        tvName.setText(item.Name);
        return view;
    }

    static class ViewHolder {
        TextView nameText;
    }
}
