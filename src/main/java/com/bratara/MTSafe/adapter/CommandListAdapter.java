package com.bratara.MTSafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bratara.MTSafe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 车辆在线命令列表适配器
 */
public class CommandListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    /**
     * Each row map must hold "imei", "response" and "devicename" entries, because getView calls
     * toString() on all three.
     */
    ArrayList<Map<String, Object>> arraylist;
    /**
     * Selection state is keyed by IMEI, not by position. Rows that share an IMEI collapse to one
     * key and share one checked state.
     */
    public Map<String, Boolean> isSelected;

    public ArrayList<Map<String, Object>> getList() {
        return arraylist;
    }

    public CommandListAdapter(ArrayList arraylist, Context c) {
        this.arraylist = arraylist;
        mInflater = (LayoutInflater) c.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every IMEI starts unchecked. getView unboxes isSelected.get(imei), so each IMEI shown
        // later needs a key here.
        isSelected = new HashMap<>();
        for (int i = 0; i < arraylist.size(); i++) {
            isSelected.put(((Map) arraylist.get(i)).get("imei").toString(), false);
        }
    }

    public int getCount() {
        return arraylist.size();
    }

    public Object getItem(int position) {
        return arraylist.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list is reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls
        // to findViewById() on each row.
        final ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to re-inflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_command, null);

            // Creates a ViewHolder and store references to the children
            holder = new ViewHolder();
            holder.carNameText = (TextView) convertView.findViewById(R.id.commanditem_carname);
            holder.responseText = (TextView) convertView.findViewById(R.id.commanditem_response);
            holder.imeiText = (TextView) convertView.findViewById(R.id.commanditem_imei);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.commanditem_select);
            // Bind the data efficiently with the holder

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews
            holder = (ViewHolder) convertView.getTag();
        }

        final String imei = arraylist.get(position).get("imei").toString();

        holder.responseText.setText(arraylist.get(position).get("response").toString());
        holder.carNameText.setText(arraylist.get(position).get("devicename").toString());
        holder.imeiText.setText(imei);
        holder.selectBox.setChecked(isSelected.get(imei));
        // The listener is reset on every bind so that a recycled row toggles the IMEI it now
        // shows, not the one it was inflated for.
        holder.selectBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 切换选中状态
                if (isSelected.put(imei, false)) {
                    isSelected.put(imei, false);
                } else {
                    isSelected.put(imei, true);
                }
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView carNameText;

        TextView imeiText;

        TextView responseText;

        CheckBox selectBox;
    }

}
