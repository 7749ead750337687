/*
 * Renames one device on the server. The screen opens with the "imei" and "devicename" extras and
 * prefills the name field. Both the layout's function icon and the confirm button send
 * updateDeviceName and handle the reply the same way. On success, the screen updates the cached
 * DeviceInfo name in SafeApplication and then broadcasts ACTION with the new name and IMEI so
 * other screens can refresh. On any failure it shows a toast and stays open.
 */
package com.bratara.MTSafe;

import android.os.Bundle;
import android.view.View;

import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.ResultInfo;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.bratara.MTSafe.widgets.ScaleTextView;

import org.json.JSONException;

public class SetDeviceNameActivity extends CommonActivity
{
    private ScaleTextView mBtnConfirm;
    private LabelEditText mETDeviceName;
    private RestfulWCFServiceTracker mService=new RestfulWCFServiceTracker();
    private DefineProgressDialog mDefineProgressDialog;
    /**
     * Broadcast after a successful rename, with "devicename" and "imei" extras in the bundle.
     */
    public static final String ACTION="com.bratara.MTSafe.action.editdevicename";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_devicename);
		initAllComponent();
	}
	
	private void initAllComponent(){
		initLeftIcon();
        CommonLinearLayout common_layout=(CommonLinearLayout)findViewById(R.id.common_layout);
        // This listener is set before the dialog and name field are assigned below. Clicks are
        // only handled after onCreate returns, so both are set by then.
        common_layout.setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The IMEI is read from the intent at click time and captured final for the
                // callback.
                final String imei=getIntent().getStringExtra("imei");
                mDefineProgressDialog.show();
                // Captured at click time, so edits made while the request is running do not change
                // what gets cached or broadcast.
                final String deviceName=mETDeviceName.getContentText();
                mService.updateDeviceName(imei,deviceName,new HTTPRemote.CallbackListener() {
                    @Override
                    public void callBack(String result, boolean status) throws JSONException {
                        // The dialog is hidden first so it closes on every outcome.
                        mDefineProgressDialog.hide();
                        // status reports whether the HTTP call itself succeeded. info.state,
                        // parsed from the body, reports whether the server accepted the rename.
                        if(status)
                        {
                            ResultInfo info= Utility.getResultInfo(result);
                            if(info.state)
                            {
                                MessageTools.showToastTextShort(R.string.save_succeed, SetDeviceNameActivity.this);
                                // finish only schedules the close, so the rest of this callback
                                // still runs.
                                SetDeviceNameActivity.this.finish();
                                Bundle bundle = new Bundle();
                                bundle.putString("devicename", deviceName);
                                bundle.putString("imei", imei);

                                // Expects a logged-in user; getCurrentUserInfo returning null
                                // would throw here.
                                DeviceInfo deviceInfo = SafeApplication.getInstance().getCurrentUserInfo().getDeviceInfoByImei(imei);
                                if (deviceInfo != null)
                                {
                                    deviceInfo.DeviceName = deviceName;
                                }

                                // Sent after the cache update, so receivers that read
                                // SafeApplication see the new name.
                                Utility.sendBroadcast(ACTION, SetDeviceNameActivity.this, bundle);
                            }
                            else
                            {
                                MessageTools.showToastTextShort(R.string.save_failed, SetDeviceNameActivity.this);
                            }
                        }
                        else
                        {
                            MessageTools.showToastTextShort(R.string.save_failed, SetDeviceNameActivity.this);
                        }
                    }
                });
            }
        });
		mBtnConfirm=(ScaleTextView)findViewById(R.id.btn_confirm);
		mETDeviceName=(LabelEditText)findViewById(R.id.et_devicename);
		// Requires a "devicename" extra; without it the string call throws.
		mETDeviceName.setContentText(getIntent().getExtras().getString("devicename").toString());
		// Created here, after the listeners above were attached but before any click can reach
		// them.
		mDefineProgressDialog=new DefineProgressDialog(this);
		// The confirm button runs the same request and reply handling as the function icon, so a
		// change to one path needs the same change in the other.
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                final String imei=getIntent().getStringExtra("imei");
                mDefineProgressDialog.show();
                final String deviceName=mETDeviceName.getContentText();
                mService.updateDeviceName(imei,deviceName,new HTTPRemote.CallbackListener() {
                    @Override
                    public void callBack(String result, boolean status) throws JSONException {
                        mDefineProgressDialog.hide();
                        if(status)
                        {
                            ResultInfo info= Utility.getResultInfo(result);
                            // The save counts as successful only when both the transport and the
                            // server result succeed; any other case shows the save-failed toast.
                            if(info.state)
                            {
                                MessageTools.showToastTextShort(R.string.save_succeed, SetDeviceNameActivity.this);
                                SetDeviceNameActivity.this.finish();
                                Bundle bundle = new Bundle();
                                bundle.putString("devicename", deviceName);
                                bundle.putString("imei", imei);

                                DeviceInfo deviceInfo = SafeApplication.getInstance().getCurrentUserInfo().getDeviceInfoByImei(imei);
                                if (deviceInfo != null)
                                {
                                    deviceInfo.DeviceName = deviceName;
                                }

                                // Receivers registered for ACTION get the IMEI and the new name;
                                // the cached DeviceInfo has already been updated.
                                Utility.sendBroadcast(ACTION, SetDeviceNameActivity.this, bundle);
                            }
                            else
                            {
                                MessageTools.showToastTextShort(R.string.save_failed, SetDeviceNameActivity.this);
                            }
                        }
                        else
                        {
                            MessageTools.showToastTextShort(R.string.save_failed, SetDeviceNameActivity.this);
                        }
                    }
                });
			}
		});
	}
}
