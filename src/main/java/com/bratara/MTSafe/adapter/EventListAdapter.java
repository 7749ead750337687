/*
 * Binds each alarm event to a list row that shows its title, icon, date, time, an address line
 * and, for some codes, a static map image. getView picks the location source from GpsValid: valid
 * GPS coordinates are used at once, otherwise a base-station lookup runs and fills the address and
 * map from its callback. The ViewHolder records which alarm a row currently shows, so a late
 * callback can tell whether its row has since been reused for another alarm. showMapImg builds a
 * Google or Baidu static-map URL from the saved map type and passes it to the shared ImageLoader,
 * using the display options set up in the constructor.
 */
package com.bratara.MTSafe.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.android.gms.maps.model.LatLng;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.AsyncAddressLoader;
import com.bratara.MTSafe.common.BaseIDToLocation;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.common.XZPlus;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.GSMLocationInfo;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.map.MeiMapType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件消息列表适配器
 */
public class EventListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<AlarmInfoSimple> dataList = new ArrayList<AlarmInfoSimple>();// 提醒对象列表
    /**
     * Read only as names[GeoIndex - 100], and only for GeoIndex 100 to 107, so the array needs at
     * least eight entries for every such index to be safe.
     */
    private String names[];// 围栏名称列表
    private Context myContext;
    /**
     * One loader serves every row of this adapter, on both the GPS path and the base-station path.
     */
    private AsyncAddressLoader addressLoader = new AsyncAddressLoader();
    private SettingTools settingTools;
    /**
     * Converts raw GPS coordinates into the Google or Baidu coordinate system before a map URL is
     * built.
     */
    private XZPlus xzPlus;

    /**
     * The list is stored by reference rather than copied, so clear() empties the caller's list as
     * well.
     */
    public EventListAdapter(String[] names, List<AlarmInfoSimple> dataList,
                               Context context) {
        this.names = names;
        this.dataList = dataList;
        this.myContext = context;

        mInflater = (LayoutInflater) context.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // The options are built here, before any getView call, because showMapImg passes them to
        // every image load.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        settingTools = new SettingTools(context);
        xzPlus = new XZPlus();

    }

    public int getCount() {
        return dataList.size();
    }

    public Object getItem(int position) {
        return dataList.get(position);
    }

    /**
     * Empties the shared backing list and tells the view to redraw, which leaves the list with no
     * rows.
     */
    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Text that is known at once (title, colour, date, time, icon) is set before returning. The
     * address and map may be filled later by asynchronous loaders.
     */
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
            convertView = mInflater.inflate(R.layout.item_event, null);

            // Creates a ViewHolder and store references to the children
            // views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.tvMessageTime = (TextView) convertView
                    .findViewById(R.id.tv_message_time);
            holder.tvMessageAddress = (TextView) convertView
                    .findViewById(R.id.tv_message_address);
            holder.tvMessageDate = (TextView) convertView
                    .findViewById(R.id.tv_message_date);
            holder.tvMessageTitle = (TextView) convertView
                    .findViewById(R.id.tv_message_event_name);
            holder.ivMessage = (ImageView) convertView
                    .findViewById(R.id.iv_message_main_icon);

            // Bind the data efficiently with the holder
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews
            holder = (ViewHolder) convertView.getTag();
        }

        final AlarmInfoSimple alarmInfo = dataList.get(position);
        String content = convertView.getResources().getString(
                Utility.getAlarmString(alarmInfo.Code));
        holder.tvMessageTitle.setText(content);

        final ImageView ivMapImg;
        // For example, GeoIndex 103 gives 3 and the name names[3]. Any GeoIndex outside 100 to 107
        // leaves markName empty.
        final int geoIndex = alarmInfo.GeoIndex - 100; // 去掉100偏移得到围栏序号
        String tempName = "";
        if (geoIndex >= 0 && geoIndex <= 7)
            tempName = names[geoIndex];

        final String markName = tempName;

        // Looked up on every bind rather than at inflate time, and kept in the holder so the
        // base-station callback reaches this row's map view.
        holder.ivMap = (ImageView) convertView.findViewById(R.id.iv_map_img);

        final TextView tvAddress = holder.tvMessageAddress;
        // Cleared first so a recycled row does not keep showing the previous alarm's address while
        // the new lookup runs.
        tvAddress.setText("");

        // Code 1 gets red title text and every other code black; the colour is set on each bind
        // because rows are reused.
        holder.tvMessageTitle.setTextColor(myContext.getResources().getColor(
                alarmInfo.Code == 1 ? R.color.red : R.color.black));

        ivMapImg = holder.ivMap;
        // Storing the bound alarm here is what lets the base-station callback detect that the row
        // now shows a different alarm.
        holder.alarmInfo = alarmInfo;

        // 112/113 为进入/离开围栏事件
        if (alarmInfo.GpsValid) {
            // Only codes 1, 112 and 113 show a map. Every other code hides the image, which also
            // clears a map left visible by an earlier binding of this row.
            if (alarmInfo.Code == 1
                    || alarmInfo.Code == 112
                    || alarmInfo.Code == 113) {
                tvAddress.setTag(alarmInfo.Code);
                showMapImg(alarmInfo.Latitude, alarmInfo.Longitude, ivMapImg);
            } else {
                ivMapImg.setVisibility(View.GONE);
            }

            
            // Fence events show fixed text plus the fence name and skip the address lookup. All
            // other codes ask the loader for an address, which its listener writes into the view.
            if (alarmInfo.Code == 112) {
                tvAddress.setText(myContext
                        .getText(R.string.event_arrived) + markName);
            } else if (alarmInfo.Code == 113) {
                tvAddress.setText(myContext
                        .getText(R.string.event_left) + markName);
            } else {
                addressLoader.loadAddress(tvAddress,
                        alarmInfo.Latitude, alarmInfo.Longitude,
                        new AsyncAddressLoader.AddressListener() {
                            public void onSucceedGetAddress(TextView tv,
                                                            String address) {
                                tv.setText(address);
                            }
                        }, convertView.getContext());

            }

        } else {
            // A final copy, so the anonymous callback can compare the holder's current alarm with
            // the alarm it was started for.
            final ViewHolder holder1 = holder;

            // The lookup is keyed by the alarm's BaseID with an empty second argument. Only
            // afterLoadGSMInfo does any work here.
            new BaseIDToLocation().getGSMLocationInfo(alarmInfo.BaseID, "",
                    new BaseIDToLocation.CallBackListener() {
                        @Override
                        public void afterLoadGSMInfoWithViewList(
                                GSMLocationInfo gsmInfo, Object viewList) {

                        }

                        @Override
                        public void afterLoadGSMInfo(GSMLocationInfo gsmInfo) {
                            // A row recycled for another event while the lookup ran is left alone.
                            if (holder1.alarmInfo != alarmInfo)
                                return;
                            if (alarmInfo.Code == 1
                                    || alarmInfo.Code == 112
                                    || alarmInfo.Code == 113) {
                                tvAddress.setTag(alarmInfo.Code);

                                // The map is centred on the base station's position instead of the
                                // alarm's own coordinates.
                                showMapImg(gsmInfo.Latitude, gsmInfo.Longitude,
                                        holder1.ivMap);
                            } else {
                                holder1.ivMap.setVisibility(View.GONE);
                            }

                            if (alarmInfo.Code == 112) {
                                tvAddress
                                        .setText(myContext
                                                .getText(R.string.event_arrived)
                                                + markName);
                            } else if (alarmInfo.Code == 113) {
                                tvAddress
                                        .setText(myContext
                                                .getText(R.string.event_left)
                                                + markName);
                            } else {

                                // A valid station result supplies the coordinates for the address.
                                // Otherwise the alarm's own latitude and longitude are used.
                                if (gsmInfo.isValid()) {
                                    addressLoader.loadAddress(tvAddress,
                                            gsmInfo.Latitude, gsmInfo.Longitude,
                                            new AsyncAddressLoader.AddressListener() {
                                                public void onSucceedGetAddress(
                                                        TextView tv,
                                                        String address) {
                                                    tv.setText(address);
                                                }
                                            }, myContext);
                                } else {
                                    addressLoader.loadAddress(tvAddress,
                                            alarmInfo.Latitude,
                                            alarmInfo.Longitude,
                                            new AsyncAddressLoader.AddressListener() {
                                                public void onSucceedGetAddress(
                                                        TextView tv,
                                                        String address) {
                                                    tv.setText(address);
                                                }
                                            }, myContext);
                                }
                            }

                        }
                    });
        }

        // Date and time are set on every bind, whichever location path runs, so they never wait on
        // a lookup.
        holder.tvMessageTime.setText(DateTools.date2StringPlus(
                alarmInfo.GpsTime, DateTools.TYPE_TIME));
        holder.tvMessageDate.setText(DateTools.date2StringPlus(
                alarmInfo.GpsTime, DateTools.TYPE_DATE));
        holder.ivMessage.setImageDrawable(convertView.getResources()
                .getDrawable(Utility.getAlarmIco(alarmInfo.Code)));

        return convertView;
    }

    /**
     * Holds the row's child views so they are found once per inflated row. alarmInfo marks which
     * alarm the row shows.
     */
    static class ViewHolder {
        TextView tvMessageTitle;

        TextView tvMessageTime;

        TextView tvMessageDate;

        TextView tvMessageAddress;

        ImageView ivMessage;

        ImageView ivMap;

        AlarmInfoSimple alarmInfo;
    }

    /**
     * Built once in the constructor and shared by all map image loads.
     */
    private DisplayImageOptions options;

    /**
     * Shows a static map image centred on the point, from Google or Baidu depending on the saved
     * map type.
     */
    private void showMapImg(double lat, double lng, final ImageView imageView) {
        // Made visible first, because a previous binding of the same row may have hidden the image
        // view.
        imageView.setVisibility(View.VISIBLE);

        // Reads the saved "map_type" setting. When it is unset, the default is Baidu for the
        // "zh-CN" locale and Google for any other.
        int mapType = settingTools.getIntSharedWithDefault(
                "map_type",
                Utility.getLocaleLanguage().equals("zh-CN") ? MeiMapType.TYPE_BAIDU
                        : MeiMapType.TYPE_GOOGLE);

        String mapUrl = "";

        if (mapType == MeiMapType.TYPE_GOOGLE) {
            LatLng latlng = xzPlus.gps2Google(new LatLngInfo(lat, lng));

            String sensor = "false";
            String zoom = "14";
            // The size follows the screen width and the view's layout height, e.g. "480x240", since
            // a newly inflated row is not measured yet.
            String size = imageView.getResources().getDisplayMetrics().widthPixels + "x"
                    + imageView.getLayoutParams().height;
            String markercolor = "blue";
            String marklabel = "1";
            // Google takes the centre as "latitude,longitude", and the same string serves as the
            // position of the blue marker labelled 1.
            String center = "" + latlng.latitude + "," + latlng.longitude;
            String markers = "color:" + markercolor + "|label:" + marklabel
                    + "|" + center;

            mapUrl = "http://ditu.google.cn/maps/api/staticmap?center="
                    + center + "&zoom=" + zoom + "&size=" + size
                    + "&maptype=roadmap&markers=" + markers + "&sensor="
                    + sensor;
        } else {
            GeoPoint geoPoint = xzPlus.gps2Baidu(new LatLngInfo(lat, lng));

            String zoom = "18";
            String width = "800";
            String height = "600";
            // The point stores degrees multiplied by 1e6, so dividing restores degrees; for
            // example, 116400000 becomes 116.4. Baidu's centre is written longitude first, then
            // latitude.
            String center = "" + geoPoint.getLongitudeE6() / 1e6 + ","
                    + geoPoint.getLatitudeE6() / 1e6;

            // A fixed 800x600 image at zoom 18, with a marker on the same point as the centre.
            mapUrl = "http://api.map.baidu.com/staticimage?center=" + center
                    + "&width=" + width + "&height=" + height + "&zoom=" + zoom
                    + "&markers=" + center;
        }

        // The listener sets the loaded bitmap on the captured image view itself. The start,
        // failure and cancel callbacks do nothing.
        ImageLoader.getInstance().displayImage(mapUrl, imageView, options,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        imageView.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
    }

}
