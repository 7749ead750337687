/*
 * Edits a device's remark text, starting from the "remark" intent extra. Both the title-bar
 * function icon and the confirm button send the field's current text and the "imei" extra through
 * updateDeviceRemark, and both handle the result in the same way. On a successful server result
 * the screen closes, the remark is written into the current user's DeviceInfo, and ACTION is
 * broadcast with the remark and the imei. A failed result or an incomplete request shows
 * save_failed and keeps the screen open.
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

public class SetDeviceRemarkActivity extends CommonActivity {

    /**
     * The same string is used as the broadcast action after a successful save, so receivers can
     * listen for this constant.
     */
    public static final String ACTION = "com.bratara.MTSafe.action.editdeviceremark";
    private RestfulWCFServiceTracker mService = new RestfulWCFServiceTracker();
    private ScaleTextView mBtnConfirm;
    private LabelEditText mETDeviceRemark;
    private DefineProgressDialog mDefineProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device_remark);

        initAllComponent();
    }

    /**
     * The listeners are set before mETDeviceRemark and the dialog are assigned; this works because
     * a click can only be handled after this method returns.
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
                // The text is read at click time and kept final so the asynchronous callback uses
                // exactly the value that was sent.
                final String remark = mETDeviceRemark.getContentText();

                mService.updateDeviceRemark(imei, remark, new HTTPRemote.CallbackListener() {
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

                                MessageTools.showToastTextShort(R.string.save_succeed, SetDeviceRemarkActivity.this);
                                // finish() only schedules the close, so the cache update and the
                                // broadcast below still run.
                                finish();

                                Bundle bundle = new Bundle();
                                bundle.putString("remark",remark);
                                bundle.putString("imei", imei);

                                // Updates the in-memory device entry for this imei, so screens
                                // that read the current user's devices see the new remark without
                                // reloading.
                                SafeApplication.getInstance().getCurrentUserInfo()
                                        .getDeviceInfoByImei(imei).Remark
                                        = remark;

                                // Receivers get the keys "remark" and "imei" in the bundle and can
                                // update only the matching device.
                                Utility.sendBroadcast("com.bratara.MTSafe.action.editdeviceremark",
                                        SetDeviceRemarkActivity.this, bundle);
                            } else {
                                MessageTools.showToastTextShort(R.string.save_failed, SetDeviceRemarkActivity.this);
                            }
                        } else {
                            MessageTools.showToastTextShort(R.string.save_failed, SetDeviceRemarkActivity.this);
                        }
                    }
                });
            }
        });

        mBtnConfirm =(ScaleTextView)findViewById(R.id.btn_confirm);

        mETDeviceRemark=(LabelEditText)findViewById(R.id.et_deviceremark);
        // Requires the launching intent to carry a "remark" extra, since both the extras bundle
        // and the string are dereferenced here.
        mETDeviceRemark.setContentText(getIntent().getExtras().getString("remark").toString());
        mDefineProgressDialog = new DefineProgressDialog(this);


        // The confirm button repeats the function icon's request and result handling, so both
        // controls save in the same way.
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String imei = getIntent().getStringExtra("imei");

                mDefineProgressDialog.show();

                final String remark = mETDeviceRemark.getContentText();

                mService.updateDeviceRemark(imei, remark, new HTTPRemote.CallbackListener() {
                    @Override
                    public void callBack(String data, boolean isCompleted) throws JSONException {

                        mDefineProgressDialog.hide();
                        if (isCompleted) {

                            ResultInfo resultInfo = Utility.getResultInfo(data);

                            if (resultInfo.state) {

                                MessageTools.showToastTextShort(R.string.save_succeed, SetDeviceRemarkActivity.this);
                                finish();

                                Bundle bundle = new Bundle();
                                bundle.putString("remark",remark);
                                bundle.putString("imei", imei);

                                SafeApplication.getInstance().getCurrentUserInfo()
                                        .getDeviceInfoByImei(imei).Remark
                                        = remark;

                                Utility.sendBroadcast("com.bratara.MTSafe.action.editdeviceremark",
                                        SetDeviceRemarkActivity.this, bundle);
                            } else {
                                MessageTools.showToastTextShort(R.string.save_failed, SetDeviceRemarkActivity.this);
                            }
                        } else {
                            MessageTools.showToastTextShort(R.string.save_failed, SetDeviceRemarkActivity.this);
                        }
                    }
                });


            }
        });

    }
}
