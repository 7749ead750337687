/*
 * Lists the user's tracker devices and lets the user add one by IMEI and password, either typed or
 * scanned from a QR code. initAllComponent fills mTrackers from the application's tracker list. It
 * also wires the header's function icon to an add-device dialog that is built lazily. A confirmed
 * add calls mService.addOldDevice; on success it appends the returned device to the
 * application-wide list and to the adapter, then broadcasts ADDACTION. A scan result comes back
 * through onActivityResult into the dialog's IMEI field. A receiver registered in onStart updates
 * or drops rows by IMEI when edit, icon or removal broadcasts arrive.
 */
package com.bratara.MTSafe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.bratara.MTSafe.adapter.TrackerManagerAdapter;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.bratara.MTSafe.widgets.SlideListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManagerActivity extends CommonActivity {
    /**
     * Broadcast sent after a device has been added here and stored in the application-wide list.
     */
    public static final String ADDACTION = "com.meitraci.MTSafe.action.AddTracker";
    /**
     * Action the receiver below handles by dropping the row whose IMEI matches the broadcast's
     * imei extra.
     */
    public static final String REMOVEACTION = "com.meitraci.MTSafe.action.RemoveTracker";
    private SlideListView mListViewVehicleManager;
    private TrackerManagerAdapter mTrackerManagerAdapter;
    /**
     * Backing list handed to the adapter; it is cleared and refilled each time initAllComponent
     * runs.
     */
    private List<TrackerManagerAdapter.MessageItem> mTrackers = new ArrayList<>();
    /**
     * Request code used to recognise the QR scan result in onActivityResult.
     */
    private final static int SCANNIN_GREQUEST_CODE = 1;
    private RestfulWCFServiceTracker mService = new RestfulWCFServiceTracker();
    private DefineProgressDialog mDefineProgressDialog;
    /**
     * Built on the first tap of the function icon and then reused; it is only hidden, so typed
     * values stay between openings unless a successful add clears them.
     */
    private Dialog mAddDeviceDialog;

    /**
     * 初始化事件
     */
    private void initFirst(Bundle savedInstanceState) {
        // super.onCreate, the layout and the component setup run together, so a language change
        // repeats all three in place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        initAllComponent();
    }

    /**
     * 设置语言修改监听
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The language listener reruns initFirst with the same saved state, which reloads the
        // layout and rebuilds the list in the new language.
        initFirst(savedInstanceState);
        changeLanguageListener = new SystemSettingActivity.ChangeLanguageListener() {
            @Override
            public void afterChangeLanguage() {
                initFirst(savedInstanceState);
            }
        };
    }

    /**
     * 页面布局
     */
    private void initAllComponent() {
        mListViewVehicleManager = (SlideListView) findViewById(R.id.device_manager_listview);
        mDefineProgressDialog = new DefineProgressDialog(this);
        // checkHasDevice decides whether getAllTrackers is read at all; with no devices the
        // adapter gets an empty list.
        boolean hasDevice = SafeApplication.getInstance().getCurrentUserInfo().checkHasDevice();
        // Without devices the list starts empty; a device added here is listed in it. A language
        // change runs this again, so the list starts over.
        mTrackers.clear();
        if (hasDevice) {
            List<DeviceInfo> trackerList = SafeApplication.getInstance().getAllTrackers();
            for (DeviceInfo track : trackerList) {
                mTrackers.add(new TrackerManagerAdapter.MessageItem(track.SN_IMEI_ID, track.DeviceName, track.Remark, track.DeviceSIMNO, track.DevicePassword, track.FirmWareVersion, track.DeviceIconName, null));
            }
        }
        mTrackerManagerAdapter = new TrackerManagerAdapter(mTrackers, this);
        mListViewVehicleManager.setAdapter(mTrackerManagerAdapter);
        CommonLinearLayout mainCommonLayout = (CommonLinearLayout) findViewById(R.id.common_layout);
        mainCommonLayout.setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views and listeners are set up only once; later taps just show the existing
                // dialog.
                if (mAddDeviceDialog == null) {
                    mAddDeviceDialog = new Dialog(DeviceManagerActivity.this, R.style.activity_translucent);
                    mAddDeviceDialog.setContentView(R.layout.dialog_add_device);
                    mAddDeviceDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    mAddDeviceDialog.findViewById(R.id.command_btn_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LabelEditText leIMEI = (LabelEditText) mAddDeviceDialog.findViewById(R.id.le_imei);
                            String imei = leIMEI.getContentText();
                            LabelEditText lePassword = (LabelEditText) mAddDeviceDialog.findViewById(R.id.le_password);
                            String password = lePassword.getContentText();
                            // If either field is empty, a tip is shown and no request is sent; for
                            // example, an IMEI with no password never reaches the service.
                            if (imei.equals("") || password.equals("")) {
                                MessageTools.showToastTextShort(R.string.invalid_value_tips, DeviceManagerActivity.this);
                                return;
                            }
                            // The progress dialog stays up until the callback hides it, whatever
                            // the outcome.
                            DeviceManagerActivity.this.mDefineProgressDialog.show();
                            mService.addOldDevice(imei, password, SafeApplication.getInstance().getCurrentUserInfo().Account, new HTTPRemote.CallbackListener() {
                                @Override
                                public void callBack(String result, boolean serviceIsOK) throws JSONException {
                                    // Hidden first so it closes on success, on a refused add and
                                    // on a service failure alike.
                                    DeviceManagerActivity.this.mDefineProgressDialog.hide();
                                    if (serviceIsOK) {
                                        // The response is JSON with a boolean "state" and a
                                        // "value"; the value has its ASP.NET date format converted
                                        // by filterDateTimeFormatFromAspnet before Gson parses it
                                        // into a DeviceInfo.
                                        JSONObject jsonObject = new JSONObject(result);
                                        Boolean state = (Boolean) jsonObject.get("state");
                                        String value = Utility.filterDateTimeFormatFromAspnet(jsonObject.get("value").toString());
                                        if (state) {
                                            // The inputs are cleared only after a successful add,
                                            // so a refused add keeps them for another try.
                                            LabelEditText leIMEI = (LabelEditText) mAddDeviceDialog.findViewById(R.id.le_imei);
                                            leIMEI.setContentText("");
                                            LabelEditText lePassword = (LabelEditText) mAddDeviceDialog.findViewById(R.id.le_password);
                                            lePassword.setContentText("");
                                            MessageTools.showToastTextShort(R.string.save_succeed, DeviceManagerActivity.this);
                                            DeviceInfo device = Utility.getCommonGson().fromJson(value, DeviceInfo.class);
                                            // The new device goes into both the application-wide
                                            // tracker list and the adapter's list, so other
                                            // screens and this list both see it.
                                            SafeApplication.getInstance().getAllTrackers().add(device);
                                            mTrackerManagerAdapter.getList().add(new TrackerManagerAdapter.MessageItem(device.SN_IMEI_ID, device.DeviceName, device.Remark, device.DeviceSIMNO, device.DevicePassword, device.FirmWareVersion, device.DeviceIconName, null));
                                            mTrackerManagerAdapter.notifyDataSetChanged();
                                            // The broadcast goes out only after both lists hold
                                            // the device and the list has been refreshed.
                                            Utility.sendBroadcast(DeviceManagerActivity.ADDACTION, DeviceManagerActivity.this);
                                            mAddDeviceDialog.hide();
                                        } else {
                                            MessageTools.showToastTextShort(R.string.add_device_failed, DeviceManagerActivity.this);
                                        }
                                    } else {
                                        MessageTools.showToastTextShort(R.string.save_failed, DeviceManagerActivity.this);
                                    }
                                }
                            });
                        }
                    });
                    mAddDeviceDialog.findViewById(R.id.command_btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mAddDeviceDialog.hide();
                        }
                    });
                    mAddDeviceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The width is set once when the dialog is built and again each time
                            // it is shown.
                            Utility.initWidth(mAddDeviceDialog, R.id.ly_add_device);
                        }
                    });
                    Utility.initWidth(mAddDeviceDialog, R.id.ly_add_device);
                    mAddDeviceDialog.findViewById(R.id.iv_qr_code).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(DeviceManagerActivity.this, MipcaCaptureActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The scan result comes back to onActivityResult under
                            // SCANNIN_GREQUEST_CODE.
                            startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
                        }
                    });
                }
                mAddDeviceDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                // A cancelled scan leaves the IMEI field as it was; on success, the "result" extra
                // replaces its text.
                if (resultCode == RESULT_OK) {
                    String result = data.getExtras().getString("result");
                    LabelEditText leIMEI = (LabelEditText) mAddDeviceDialog.findViewById(R.id.le_imei);
                    leIMEI.setContentText(result);
                }
                break;
        }
    }

    /**
     * Linear search for the first row whose imei equals imeiId exactly; it returns null when none
     * matches. For example, with rows "A", "B", "B", asking for "B" returns the row at index 1.
     */
    private TrackerManagerAdapter.MessageItem getItemFromAdapter(String imeiId) {
        for (int i = 0; i < mTrackerManagerAdapter.getList().size(); i++) {
            if (mTrackerManagerAdapter.getList().get(i).imei.equals(imeiId)) {
                return mTrackerManagerAdapter.getList().get(i);
            }
        }
        return null;
    }

    /**
     * Broadcasts are ignored if they lack an action, extras or an "imei" extra, or if no adapter
     * exists yet. Each edit action sets one field on the row with that IMEI, a removal drops that
     * row, and unknown IMEIs are ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (action == null || extras == null || mTrackerManagerAdapter == null) {
                return;
            }
            Object imeiExtra = extras.get("imei");
            if (imeiExtra == null) {
                return;
            }
            // The three edit branches share one pattern: find the row by IMEI, read the named
            // extra, set one field and redraw; a missing extra or unknown IMEI changes nothing.
            if (action.equals("com.bratara.MTSafe.action.editdevicename")) {
                String messageIMEI = imeiExtra.toString();
                Object nameExtra = extras.get("devicename");
                TrackerManagerAdapter.MessageItem item = getItemFromAdapter(messageIMEI);
                if (nameExtra == null || item == null) {
                    return;
                }

                item.name = nameExtra.toString();
                mTrackerManagerAdapter.notifyDataSetChanged();
            } else if (action.equals("com.bratara.MTSafe.action.editdevicesimno")) {
                String messageIMEI = imeiExtra.toString();
                Object simNoExtra = extras.get("simno");
                TrackerManagerAdapter.MessageItem item = getItemFromAdapter(messageIMEI);
                if (simNoExtra == null || item == null) {
                    return;
                }

                item.sim = simNoExtra.toString();
                mTrackerManagerAdapter.notifyDataSetChanged();
            } else if (action.equals("com.bratara.MTSafe.action.editdeviceremark")) {
                String messageIMEI = imeiExtra.toString();
                Object remarkExtra = extras.get("remark");
                TrackerManagerAdapter.MessageItem item = getItemFromAdapter(messageIMEI);
                if (remarkExtra == null || item == null) {
                    return;
                }

                item.remark = remarkExtra.toString();
                mTrackerManagerAdapter.notifyDataSetChanged();
            } else if (action.equals(DeviceInfoActivity.UPDATE_ICON_ACTION)) {
                // An icon change sets no row field here; the list is only redrawn, and only if
                // icon_name is present.
                if (extras.get("icon_name") == null) {
                    return;
                }

                mTrackerManagerAdapter.notifyDataSetChanged();
            } else if (action.equals(REMOVEACTION)) {
                // For an unknown IMEI, getItemFromAdapter returns null, and remove(null) finds no
                // element to drop.
                mTrackerManagerAdapter.getList().remove(getItemFromAdapter(imeiExtra.toString()));
                mTrackerManagerAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Collects the five actions handled by receiver into one filter; onStart calls this each time
     * the screen starts.
     */
    private void doRegisterReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bratara.MTSafe.action.editdevicesimno");
        filter.addAction("com.bratara.MTSafe.action.editdevicename");
        filter.addAction("com.bratara.MTSafe.action.editdeviceremark");
        filter.addAction(DeviceInfoActivity.UPDATE_ICON_ACTION);
        filter.addAction(DeviceManagerActivity.REMOVEACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        doRegisterReceiver();
    }
}
