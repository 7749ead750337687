/*
 * Edits a device's SIM number, starting from the "simno" intent extra. Both the title-bar function
 * icon and the confirm button send the field's current text and the "imei" extra through
 * updateDeviceSimNo, and both handle the result in the same way. On a successful server result the
 * screen closes, DeviceSIMNO is updated in the current user's DeviceInfo, and ACTION is broadcast
 * with the SIM number and the imei. A failed result or an incomplete request shows save_failed and
 * keeps the screen open.
 */
package com.bratara.MTSafe;

import android.os.Bundle;
import android.view.View;

import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.ResultInfo;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.bratara.MTSafe.widgets.ScaleTextView;

import org.json.JSONException;

public class SetDeviceSimNoActivity extends CommonActivity {

    /**
     * Also used as the broadcast action after a successful save, so receivers can listen for this
     * constant.
     */
    public static final String ACTION = "com.bratara.MTSafe.action.editdevicesimno";
    private RestfulWCFServiceTracker mService = new RestfulWCFServiceTracker();
    private ScaleTextView mBtnConfirm;
    private LabelEditText mETDeviceSim;
    private DefineProgressDialog mDefineProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device_simno);

        initAllComponent();
    }

    /**
     * The listeners are set before mETDeviceSim and the dialog are assigned; this works because
     * clicks are only handled after this method has returned.
     */
    private void initAllComponent(){

        // back btn visible
        initLeftIcon();

        // right btn setting
        CommonLinearLayout commonLinearLayout=(CommonLinearLayout)findViewById(R.id.common_layout);
        commonLinearLayout.setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // request every time after click
                final String imei = getIntent().getStringExtra("imei");

                mDefineProgressDialog.show();
                // The SIM number is read at click time and kept final so the asynchronous callback
                // stores exactly the value that was sent.
                final String simNo = mETDeviceSim.getContentText();

                mService.updateDeviceSimNo(imei, simNo, new HTTPRemote.CallbackListener() {
                    @Override
                    public void callBack(String data, boolean isCompleted) throws JSONException {

                        // Hidden before any branch so the dialog closes on success, on a rejected
                        // result and on an incomplete request.
                        mDefineProgressDialog.hide();
                        // When isCompleted is false the response is not parsed, and the user sees
                        // the same save_failed toast as for a rejected save.
                        if (isCompleted) {

                            ResultInfo resultInfo = Utility.getResultInfo(data);

                            if (resultInfo.state) {

                                MessageTools.showToastTextShort(R.string.save_succeed, SetDeviceSimNoActivity.this);
                                // finish() only schedules the close, so the cache update and the
                                // broadcast below still run.
                                finish();

                                Bundle bundle = new Bundle();
                                bundle.putString("simno",simNo);
                                bundle.putString("imei", imei);

                                // Updates the in-memory device entry for this imei, so screens
                                // that read the current user's devices show the new SIM number
                                // without reloading.
                                SafeApplication.getInstance().getCurrentUserInfo()
                                        .getDeviceInfoByImei(imei).DeviceSIMNO
                                        = simNo;

                                // Receivers get the keys "simno" and "imei" and can update only
                                // the matching device.
                                Utility.sendBroadcast("com.bratara.MTSafe.action.editdevicesimno",
                                        SetDeviceSimNoActivity.this, bundle);
                            } else {
                                MessageTools.showToastTextShort(R.string.save_failed, SetDeviceSimNoActivity.this);
                            }
                        } else {
                            MessageTools.showToastTextShort(R.string.save_failed, SetDeviceSimNoActivity.this);
                        }
                    }
                });
            }
        });

        mBtnConfirm =(ScaleTextView)findViewById(R.id.btn_confirm);

        mETDeviceSim=(LabelEditText)findViewById(R.id.et_devicesimno);
        // Requires the launching intent to carry a "simno" extra, since both the extras bundle and
        // the string are dereferenced here.
        mETDeviceSim.setContentText(getIntent().getExtras().getString("simno").toString());
        mDefineProgressDialog = new DefineProgressDialog(this);


        // The confirm button repeats the function icon's request and result handling, so both
        // controls save in the same way.
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String imei = getIntent().getStringExtra("imei");

                mDefineProgressDialog.show();

                final String simNo = mETDeviceSim.getContentText();

                mService.updateDeviceSimNo(imei, simNo, new HTTPRemote.CallbackListener() {
                    @Override
                    public void callBack(String data, boolean isCompleted) throws JSONException {

                        mDefineProgressDialog.hide();
                        if (isCompleted) {

                            ResultInfo resultInfo = Utility.getResultInfo(data);

                            if (resultInfo.state) {

                                MessageTools.showToastTextShort(R.string.save_succeed, SetDeviceSimNoActivity.this);
                                finish();

                                Bundle bundle = new Bundle();
                                bundle.putString("simno",simNo);
                                bundle.putString("imei", imei);

                                SafeApplication.getInstance().getCurrentUserInfo()
                                        .getDeviceInfoByImei(imei).DeviceSIMNO
                                        = simNo;

                                Utility.sendBroadcast("com.bratara.MTSafe.action.editdevicesimno",
                                        SetDeviceSimNoActivity.this, bundle);
                            } else {
                                MessageTools.showToastTextShort(R.string.save_failed, SetDeviceSimNoActivity.this);
                            }
                        } else {
                            MessageTools.showToastTextShort(R.string.save_failed, SetDeviceSimNoActivity.this);
                        }
                    }
                });
            }
        });

    }
}
