/*
 * Binds a tracker list, shared with callers through getList, to rows inflated from
 * item_tracker_manager. A ViewHolder kept in each row's tag caches the child views, so
 * findViewById runs only when a row is first inflated. Each bind rewrites every text, reloads the
 * round icon by IMEI and replaces the click listener, so a recycled row never keeps another
 * tracker's data.
 */
package com.bratara.MTSafe.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratara.MTSafe.DeviceInfoActivity;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.CircleIconTools;

import java.util.List;

/**
 * One row per tracker: its icon, name, IMEI, SIM number, firmware version and remark. A click on
 * a row opens DeviceInfoActivity for that tracker.
 */
public class TrackerManagerAdapter extends BaseAdapter {
    private List<MessageItem> mList;
    private Context mContext;
    private LayoutInflater mInflater;

    public static class MessageItem {
        public String imei;
        public String name;
        public String remark;
        public String sim;
        /**
         * Kept with the item but never shown in a row.
         */
        public String password;
        public String version;
        /**
         * Not read by getView; the icon is looked up by imei instead.
         */
        public String iconName;

        /**
         * Note the order: the remark comes before the SIM number. The last argument is not used
         * (callers pass null).
         */
        public MessageItem(String imei, String name, String remark, String sim, String password,
                String version, String iconName, Object unused) {
            this.imei = imei;
            this.name = name;
            this.remark = remark;
            this.sim = sim;
            this.password = password;
            this.version = version;
            this.iconName = iconName;
        }
    }

    public TrackerManagerAdapter(List<MessageItem> list, Context context) {
        this.mList = list;
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The list the rows are drawn from; callers add to it and then notify.
     */
    public List<MessageItem> getList() {
        return mList;
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_tracker_manager, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_trackername);
            holder.imeiText = (TextView) convertView.findViewById(R.id.tv_trackimei);
            holder.simText = (TextView) convertView.findViewById(R.id.tv_tracker_sim);
            holder.versionText = (TextView) convertView.findViewById(R.id.tv_trackerversion);
            holder.remarkText = (TextView) convertView.findViewById(R.id.tv_remark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Fetched by position on every call, so the row always reflects the list's current
        // contents at that index.
        final MessageItem item = mList.get(position);
        holder.nameText.setText(item.name);
        holder.imeiText.setText(item.imei);
        holder.simText.setText(item.sim);
        // The label comes from string resources and so follows the app's language; the version is
        // appended after a colon.
        holder.versionText.setText(mContext.getText(R.string.device_firmver) + ":" + item.version);
        holder.remarkText.setText(item.remark);
        // Loaded on every bind, so an icon changed on the device info screen shows after a notify.
        // A new CircleIconTools each time, because it recycles the last bitmap it decoded.
        int size = holder.icon.getLayoutParams().width;
        new CircleIconTools().initDeviceIcon(item.imei, holder.icon, size, size);

        // Replaced on every bind so the captured item matches what the row now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DeviceInfoActivity.class);
                // The detail screen gets only the IMEI to tell which tracker to show.
                intent.putExtra("imei", item.imei);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Child views of one row, found once when the row is inflated and then kept in its tag.
     */
    static class ViewHolder {
        ImageView icon;
        TextView nameText;
        TextView imeiText;
        TextView simText;
        TextView versionText;
        TextView remarkText;
    }
}
