package com.bratara.MTSafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.AsyncAddressLoader;
import com.bratara.MTSafe.common.BaseIDToLocation;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.GSMLocationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表适配器
 */
public class MessageListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * The list is held by reference. Its last element decides which row shows the end icon.
	 */
	private List<AlarmInfoSimple> dataList = new ArrayList<AlarmInfoSimple>();// 提醒对象列表
	private AsyncAddressLoader addressLoader = new AsyncAddressLoader();

	public MessageListAdapter(List<AlarmInfoSimple> dataList, Context context) {
		this.dataList = dataList;
		mInflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.item_message, null);

			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.tvMessageTime = (TextView) convertView
					.findViewById(R.id.tv_message_time);
			holder.tvMessageAddress = (TextView) convertView
					.findViewById(R.id.tv_message_address);
			holder.tvMessageTitle = (TextView) convertView
					.findViewById(R.id.tv_message_title);
			holder.tvDeviceName = (TextView) convertView
					.findViewById(R.id.tv_message_carname);

			holder.ivMessage = (ImageView) convertView
					.findViewById(R.id.iv_message_main_icon);

			// Bind the data efficiently with the holder
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews
			holder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is set before any lookup so a recycled row does not keep the previous
		// item's address.
		holder.tvMessageAddress.setText(convertView.getResources().getString(
				R.string.loading));

		final AlarmInfoSimple alarmInfo = dataList.get(position);

		final TextView tvAddress = holder.tvMessageAddress;
		final ViewHolder holder1 = holder;
		holder.alarmInfo = alarmInfo;

		// Without valid GPS the base-station lookup runs first. The address load starts only from its
		// callback and uses the base station's coordinates.
		if (!alarmInfo.GpsValid) {
			new BaseIDToLocation().getGSMLocationInfo(alarmInfo.BaseID,
					alarmInfo.Imei, new BaseIDToLocation.CallBackListener() {
						@Override
						public void afterLoadGSMInfoWithViewList(
								GSMLocationInfo gsmInfo, Object viewList) {
							
						}

						@Override
						public void afterLoadGSMInfo(GSMLocationInfo gsmInfo) {
							// A row recycled for another alarm while the lookup ran is left alone.
							if (holder1.alarmInfo != alarmInfo)
								return;

							addressLoader.loadAddress(tvAddress,
									gsmInfo.Latitude, gsmInfo.Longitude,
									new AsyncAddressLoader.AddressListener() {
										public void onSucceedGetAddress(
												TextView tv, String address) {

										}
									}, tvAddress.getContext());
						}
					});
		} else {

			// With valid GPS the alarm coordinates go straight to the address loader.
			addressLoader.loadAddress(holder.tvMessageAddress,
					alarmInfo.Latitude, alarmInfo.Longitude,
					new AsyncAddressLoader.AddressListener() {
						public void onSucceedGetAddress(
								TextView tv, String address) {

						}
					}, convertView.getContext());
		}

		String content = convertView.getResources().getString(
				Utility.getAlarmString(alarmInfo.Code));
		holder.tvMessageTitle.setText(content + ":");
		holder.tvDeviceName.setText(alarmInfo.DeviceName);

		// GpsTime is handled with the pattern "yyyy-MM-dd HH:mm:ss" by stringToTimeZone.
		holder.tvMessageTime.setText(DateTools.stringToTimeZone(
				"yyyy-MM-dd HH:mm:ss", alarmInfo.GpsTime));
		holder.ivMessage.setImageDrawable(convertView.getResources()
				.getDrawable(Utility.getAlarmIco(alarmInfo.Code)));

		// Only the last row shows the end icon. Both branches set the visibility because recycled
		// rows keep their old state.
		if (position == dataList.size() - 1) {
			convertView.findViewById(R.id.iv_message_end_icon).setVisibility(
					View.VISIBLE);
		} else {
			convertView.findViewById(R.id.iv_message_end_icon).setVisibility(
					View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		/**消息标题*/
		TextView tvMessageTitle;
		/**消息触发时间*/
		TextView tvMessageTime;
		/**触发地址*/
		TextView tvMessageAddress;
		/**车辆名称*/
		TextView tvDeviceName;
		/**消息类别图标 */
		ImageView ivMessage;
		AlarmInfoSimple alarmInfo;
	}
}
