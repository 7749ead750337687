/*
 * Shows a device's alarm events for one chosen day, filtered by a user-picked set of event type
 * ids. The selected IMEI and the saved filter are read from settings at startup. loadAlarm sends a
 * midnight-to-end-of-day query, and mCallback fills the list from the reply, labelling geofence
 * events with names decoded from the device's EEP parameters. The event type dialog, the date
 * selector and pull-to-refresh all feed back into loadAlarm; mSelectedDate holds the day being
 * shown so a refresh or filter change can reload it.
 */
package com.bratara.MTSafe;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.bratara.MTSafe.adapter.EventListAdapter;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceAlarm;
import com.bratara.MTSafe.common.CircleIconTools;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.EEP2Helper;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.GeofenceItem;
import com.bratara.MTSafe.datastructure.ItemInfo;
import com.bratara.MTSafe.datastructure.ListResult;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DateSelector;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.ScaleTextView;
import com.bratara.MTSafe.widgets.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class EventActivity extends CommonActivity implements XListView.IXListViewListener {
    private Date mSelectedDate;
    private String mCurrentImei;
    private SettingTools mSettingTools;
    private Dialog mSelectEventTypeDialog;
    private String deviceName = "";
    private List<ItemInfo> mEventList;
    /**
     * Comma-separated event type ids sent to the server as the filter; an empty string means
     * nothing is queried and the list is cleared.
     */
    private String mSelectedEvents = "1,16,20,40,21,22,112,113,116,117";
    private String mySelectedDefaultEvents = "1,16,20,40,21,22,112,113,116,117";

    private RestfulWCFServiceAlarm mService = new RestfulWCFServiceAlarm();
    private XListView mListViewEvent;
    private ImageView mDeviceIcon;
    private DefineProgressDialog mDefineProgressDialog;
    private Handler mHandler;
    /**
     * EEP addresses of the eight geofence slots, searched in this order by getGeofenceNames.
     */
    String[] geofenceOffsetArray = {"3180", "3181", "3182", "3183", "3184", "3185", "3186", "3187"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event);
        // Must follow setContentView, because every findViewById call inside initAllComponents
        // needs the inflated layout.
        initAllComponents();
    }

    /**
     * Queries from 00:00:00 of toDate's day up to toDate itself, so callers first move toDate to
     * 23:59:59 to cover the whole day.
     */
    private void loadAlarm(int skip, int take, Date toDate){
        Date from=new Date(toDate.getTime());
        from.setHours(0);
        from.setMinutes(0);
        from.setSeconds(0);

        // With no selected device, nothing is shown and no request is sent.
        if (!mCurrentImei.equals("")) {
            if(mSelectedEvents.equals("")){
                mListViewEvent.setAdapter(null);
            } else {
                mDefineProgressDialog.show();
                // Keeps the same Date object rather than a copy, so the later end-of-day edits in
                // the dialog's confirm handler change this stored date.
                mSelectedDate = toDate;
                mService.readAllAlarm(mCurrentImei, from, toDate, skip, take, mSelectedEvents, mCallback);
            }
        }
    }

    /**
     * Handles every loadAlarm reply: the progress dialog is hidden and the list's refresh state is
     * reset whether or not the request finished.
     */
    private HTTPRemote.CallbackListener mCallback = new HTTPRemote.CallbackListener() {

        @Override
        public void callBack(String result, boolean bFinished) throws JSONException {
            mDefineProgressDialog.hide();
            if (bFinished) {
                // ASP.NET-style date strings are rewritten before Gson parses the reply into a
                // ListResult whose result is a list of AlarmInfoSimple.
                ListResult recordList = Utility.getCommonGson().fromJson(Utility.filterDateTimeFormatFromAspnet(result), new TypeToken<ListResult<List<AlarmInfoSimple>>>() {
                }.getType());
                // getGeofenceNames runs here, before any click can happen, so it also sets
                // deviceName for the click handler below.
                final EventListAdapter mAdapter = new EventListAdapter(getGeofenceNames(), (List<AlarmInfoSimple>) recordList.result, EventActivity.this);
                mListViewEvent.setAdapter(mAdapter);
                //add click event
                mListViewEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        AlarmInfoSimple alarmInfo = (AlarmInfoSimple) parent.getAdapter().getItem(position);
                        // The device name and IMEI are attached to the tapped record so
                        // EventDetailActivity receives them under the "alarmInfo" extra.
                        alarmInfo.DeviceName = deviceName;
                        alarmInfo.Imei = mCurrentImei;
                        Intent intent = new Intent(EventActivity.this, EventDetailActivity.class);
                        intent.putExtra("alarmInfo", alarmInfo);

                        startActivity(intent);
                    }
                });
            }
            onLoad();
        }
    };

    /**
     * Returns eight geofence names for the adapter, with "" where no name is found. index moves on
     * each time an address is found, not once per slot. So the names are packed to the front: if
     * 3181 is missing, the name stored at 3182 lands in names[1]. A value that fails to decode
     * still takes its slot with "".
     */
    private String[] getGeofenceNames() {
        String[] names = {"", "", "", "", "", "", "", ""};
        DeviceInfo mChooseDeviceInfo = SafeApplication.getInstance().getDeviceByImei(mCurrentImei);
        if (mChooseDeviceInfo != null) {
            // Stored in a field so the item click handler can copy it into the opened alarm
            // record.
            deviceName = mChooseDeviceInfo.DeviceName;
            int len = mChooseDeviceInfo.EEPParams.size();
            int index = 0;
            for (String id : geofenceOffsetArray) {
                for (int i = 0; i < len; i++) {
                    if (!mChooseDeviceInfo.EEPParams.get(i).EEPAddress.equals(id))
                        continue;
                    try {
                        GeofenceItem geofenceItem = EEP2Helper.hexStringToPolygonGeofence(mChooseDeviceInfo.EEPParams.get(i).EEPParamValue);
                        names[index] = geofenceItem.Name;
                    } catch (Exception ex){}
                    index ++;
                    // The first parameter matching an address is used; later duplicates are
                    // ignored.
                    break;
                }
            }
        }
        return names;
    }

    /**
     * The dialog is built once and then reused, so checkbox states come from mSelectedEvents as it
     * was on the first open, and a cancelled change stays on screen for the next open.
     */
    private void showEventTypeDialog(){

        if(mSelectEventTypeDialog == null) {
            mSelectEventTypeDialog = new Dialog(EventActivity.this, R.style.activity_translucent);
            mSelectEventTypeDialog.setContentView(R.layout.dialog_select_event_type);

            final CheckBox selecteAllCb = (CheckBox) mSelectEventTypeDialog.findViewById(R.id.cb_select_all);

            final LinearLayout linearLayout = (LinearLayout) mSelectEventTypeDialog.findViewById(R.id.layout_container);
            final String[] eventIndexArr = mSelectedEvents.split(",");
            selecteAllCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    LinearLayout linearLayout = (LinearLayout) mSelectEventTypeDialog.findViewById(R.id.layout_container);
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        // Every row holds its TextView at child 0 and its CheckBox at child 1;
                        // this handler and the confirm handler depend on that order.
                        CheckBox checkBox = (CheckBox) ((LinearLayout) linearLayout.getChildAt(i)).getChildAt(1);
                        checkBox.setChecked(isChecked);
                    }
                }
            });

            // One row per entry in mEventList, in list order; that order also sets the order of
            // ids in the saved filter.
            for (ItemInfo itemInfo : mEventList){
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout linearLayout1 = new LinearLayout(getBaseContext());
                linearLayout1.setLayoutParams(layoutParams);
                linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout1.setGravity(Gravity.CENTER_VERTICAL);
                TextView textView = new TextView(getBaseContext());
                textView.setText(itemInfo.Name);
                textView.setTextColor(getResources().getColor(R.color.main_color));
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                CheckBox checkBox = new CheckBox(getBaseContext());
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout1.addView(textView);
                linearLayout1.addView(checkBox);

                for(int i = 0; i < eventIndexArr.length; i ++){
                    // A row starts checked when its id appears in the current filter; entries are
                    // compared as-is, so a filter written with spaces after the commas would not
                    // match.
                    if (String.valueOf(itemInfo.Id).trim().equals(eventIndexArr[i])){
                        checkBox.setChecked(true);
                        break;
                    }
                }
                linearLayout.addView(linearLayout1);
            }

            mSelectEventTypeDialog.findViewById(R.id.command_btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectEventTypeDialog.hide();
                }
            });

            mSelectEventTypeDialog.findViewById(R.id.command_btn_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilds the filter from checked rows by mapping each label back to its id.
                    // For example, checking the rows for ids 1 and 112 gives "1,112"; checking
                    // none gives "" and the list is cleared.
                    String event = "";

                    LinearLayout linearLayout = (LinearLayout) mSelectEventTypeDialog.findViewById(R.id.layout_container);
                    for (int i = 0; i < linearLayout.getChildCount(); i ++) {
                        LinearLayout mlinearLayout = (LinearLayout) linearLayout.getChildAt(i);
                        CheckBox checkBox  = (CheckBox) mlinearLayout.getChildAt(1);
                        TextView textView = (TextView) mlinearLayout.getChildAt(0);
                        if (checkBox.isChecked()){
                            if (event.equals(""))
                                event = String.valueOf(getEventId(textView.getText().toString()));
                            else
                            event = event + ","  + String.valueOf(getEventId(textView.getText().toString()));
                        }
                    }
                    mSelectedEvents = event;
                    // Saved under "event_type_1" so initEventAlarm restores this filter next time.
                    mSettingTools.setStringShared("event_type_1", mSelectedEvents);
                    // Moves the shown day to its last second so the reload covers the whole day.
                    mSelectedDate.setHours(23);
                    mSelectedDate.setMinutes(59);
                    mSelectedDate.setSeconds(59);
                    loadAlarm(0, 99999, mSelectedDate);
                    mSelectEventTypeDialog.hide();
                }
            });
        }
        mSelectEventTypeDialog.show();
    }

    private String getEvent(int id){
        return getResources().getString(id);
    }

    private void initEventAlarm(){
        // Falls back to mySelectedDefaultEvents, which lists the same ten ids that are defined
        // below.
        mSelectedEvents = mSettingTools.getStringSharedWithDefault("event_type_1", mySelectedDefaultEvents);
        mEventList = new ArrayList<ItemInfo>(){{
            add(new ItemInfo(1, getEvent(R.string.SOS_Button_Pressed_Input1_Active)));
            add(new ItemInfo(16, getEvent(R.string.Low_Battery)));
            add(new ItemInfo(112, getEvent(R.string.GeoFenceInAlarm)));
            add(new ItemInfo(113, getEvent(R.string.GeoFenceOutAlarm)));
            add(new ItemInfo(21, getEvent(R.string.Enter_GPS_Blind_Alarm)));
            add(new ItemInfo(22, getEvent(R.string.Exit_GPS_Blind_Alarm)));
            add(new ItemInfo(116, getEvent(R.string.EnterSleep)));
            add(new ItemInfo(117, getEvent(R.string.ExitSleep)));
            add(new ItemInfo(20, getEvent(R.string.Turn_On_Alarm)));
            add(new ItemInfo(40, getEvent(R.string.Turn_Off_Alarm)));
        }};
    }

    /**
     * Looks an event up by its displayed label; the first match wins, and an unknown label gives
     * 1.
     */
    private int getEventId(String name){
        for (int i = 0; i < mEventList.size(); i ++){
            if (name.equals(mEventList.get(i).Name)){
                return mEventList.get(i).Id;
            }
        }
        return 1;
    }

    private void initAllComponents() {
        mHandler = new Handler();
        mSelectedDate = DateTools.getNow();
        ((CommonLinearLayout) findViewById(R.id.common_layout)).setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEventTypeDialog();
            }
        });

        findViewById(R.id.btn_select_event_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEventTypeDialog();
            }
        });

        mDefineProgressDialog = new DefineProgressDialog(this);

        // Read here first, then replaced by initDeviceIcon, which sets it to "" when the user has
        // no device.
        mCurrentImei = new SettingTools(this).getStringSharedWithDefault("choose_imei", "");

        mListViewEvent = (XListView) findViewById(R.id.lv_event);
        mListViewEvent.setXListViewListener(this);

        // Has to be created before initDeviceIcon and initEventAlarm, which both read settings
        // through it.
        mSettingTools = new SettingTools(this);

        mDeviceIcon = ((ImageView) findViewById(R.id.iv_device_icon));
        ((TextView)findViewById(R.id.txt_imei)).setText(mCurrentImei);

        initDeviceIcon();

        // Has to run before showEventTypeDialog and getEventId, which use mEventList, and before
        // the first loadAlarm so the saved filter is applied.
        initEventAlarm();

        loadAlarm(0, 999999, DateTools.getNowTo());

        DateSelector dateSelector = (DateSelector) findViewById(R.id.message_dateselector);
        dateSelector.setOnDateChange(new DateSelector.CallBackListener() {
            @Override
            public void dateChange(Date toDate) {
                // The picked date is moved to 23:59:59 so loadAlarm's midnight start covers that
                // whole day.
                toDate.setHours(23);
                toDate.setMinutes(59);
                toDate.setSeconds(59);
                loadAlarm(0, 999999, toDate);
            }
        });
    }

    private void initDeviceIcon(){
        String imei = "";

        // The IMEI is read only when the current user has a device; otherwise it stays "" and the
        // empty name and icon branch is used.
        if (SafeApplication.getInstance().getCurrentUserInfo().checkHasDevice()) {
            imei = mSettingTools.getStringSharedWithDefault("choose_imei", "");
        }

        DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(imei);
        if (deviceInfo != null) {
            ((ScaleTextView)findViewById(R.id.txt_devicename)).setText(deviceInfo.DeviceName);
            // Draws the device icon as a circle at 256 by 256 from the device's SN_IMEI_ID.
            new CircleIconTools().initDeviceIcon(deviceInfo.SN_IMEI_ID, mDeviceIcon, 256, 256);
        } else{
            ((ScaleTextView)findViewById(R.id.txt_devicename)).setText("");
            new CircleIconTools().initDeviceIcon("", mDeviceIcon, 256, 256);
        }

        mCurrentImei = imei;
    }

    /**
     * Called after every reply so the pull-to-refresh and load-more indicators stop and the list
     * shows when it was last refreshed.
     */
    private void onLoad() {
        mListViewEvent.stopRefresh();
        mListViewEvent.stopLoadMore();
        mListViewEvent.setRefreshTime(DateTools.date2String(DateTools.getNow()));
    }

    @Override
    public void onRefresh() {
        // Waits 2000 ms, then reloads the day held in mSelectedDate from its first record.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAlarm(0, 99999, mSelectedDate);
            }
        }, 2000);
    }
}
