/*
 * Lets the user change a device's password after three checks: the old password typed must equal
 * the stored DevicePassword, the new one must not be empty, and it must match its confirmation.
 * There are two save paths. The title-bar function icon first sends command "F20" to the device
 * through CommandTools, and calls updateDevicePassword on the server only when the device reports
 * status 1. The confirm button skips the device command and calls updateDevicePassword directly.
 * Both paths show the shared progress dialog before starting, look the device up from the "imei"
 * intent extra on each click, and on success close the screen and store the new password.
 */
package com.bratara.MTSafe;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.ResultInfo;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.util.List;

import org.json.JSONException;

public class SetDevicePasswordActivity extends CommonActivity {


    public static final String ACTION = "com.bratara.MTSafe.action.editdevicename";
    /**
     * Server client shared by both save paths; its callbacks come back through
     * HTTPRemote.CallbackListener.
     */
    private RestfulWCFServiceTracker mService = new RestfulWCFServiceTracker();
    private ScaleTextView mBtnConfirm;
    private LabelEditText mLeOrignPass;
    private LabelEditText mLeNewPass;
    private LabelEditText mLeNewPassConfirm;

    private DefineProgressDialog mDefineProgressDialog;
    /**
     * Set only by the function-icon click and read later by the command callback, so that callback
     * depends on a click having filled it first.
     */
    private DeviceInfo deviceInfo;

    /**
     * Boxed flag that keeps the width setup in the pre-draw listener to a single run.
     */
    private Boolean mInited=false;

    /**
     * Receives the outcome of the "F20" command sent from the function icon; every branch that
     * ends the wait hides the shared progress dialog.
     */
    private CommandTools commandTools = new CommandTools(new CommandTools.CallBackListener() {
        @Override
        public void returnOfflineDevices(String[] offlineDevices) {
            // Reacts only when at least one device is reported offline; an empty array does
            // nothing here.
            if(offlineDevices.length>0){
                MessageTools.showResponseOfflineWithBuffer(getBaseContext());
                mDefineProgressDialog.hide();
            }
        }

        @Override
        public void returnResponseResult(List<CommandStateInfo> commandStateInfos) {
            // Only the first state in the list is read, since one command is sent for one device;
            // an empty list changes nothing.
            if(0!=commandStateInfos.size()){
                CommandStateInfo commandStateInfo =commandStateInfos.get(0);
                // Status 1 means the device took the command; only then is the server record
                // updated, with the new password read again from the field at this moment.
                if(commandStateInfo.Status==1){
                    mDefineProgressDialog.hide();
                    mService.updateDevicePassword(deviceInfo.SN_IMEI_ID,
                            mLeNewPass.getContentText(), new HTTPRemote.CallbackListener() {
                                @Override
                                public void callBack(String data, boolean isCompleted) throws JSONException {

                                    mDefineProgressDialog.hide();
                                    if(isCompleted){

                                        ResultInfo resultInfo = Utility.getResultInfo(data);
                                        if(resultInfo.state){

                                            MessageTools.showToastTextShort(R.string.save_succeed,SetDevicePasswordActivity.this);
                                            // finish() only schedules the close, so the assignment
                                            // below still runs and the cached DeviceInfo gets the
                                            // new password.
                                            finish();

                                            deviceInfo.DevicePassword=mLeNewPass.getContentText();
                                        }else {
                                            MessageTools.showToastTextShort(R.string.save_failed ,SetDevicePasswordActivity.this);
                                        }
                                    }else{
                                        MessageTools.showToastTextShort(R.string.save_failed,SetDevicePasswordActivity.this);
                                    }
                                }
                            });
                }else if(commandStateInfo.Status==-100){
                    mDefineProgressDialog.hide();
                }else if (commandStateInfo.Status==-1000){
                    MessageTools.showToastTextShort(R.string.response_state_offline,getBaseContext());
                    mDefineProgressDialog.hide();
                }else if (commandStateInfo.Status==-2){
                    MessageTools.showToastTextShort(R.string.response_state_overtime,getBaseContext());
                    mDefineProgressDialog.hide();
                }

            }
        }

        @Override
        public void noConnectionToNetWork() {
            MessageTools.showToastTextShort(R.string.network_wrong,SetDevicePasswordActivity.this);
            mDefineProgressDialog.hide();
        }

        @Override
        public void noPermissionToSendCommand(String[] noPermissionCommandIds) {
            MessageTools.showToastTextShort(R.string.no_permission,SetDevicePasswordActivity.this);
            mDefineProgressDialog.hide();
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device_password);
        initAllComponent();
    }

    /**
     * The click listeners are registered before the edit fields and the dialog are assigned; this
     * works because clicks can only arrive after this method has returned.
     */
    private void initAllComponent(){
        initLeftIcon();
        CommonLinearLayout commonLinearLayout=(CommonLinearLayout)findViewById(R.id.common_layout);

        commonLinearLayout.setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // request every time after click
                final String imei = getIntent().getStringExtra("imei");
                // The device is looked up on each click and kept in the field so that the command
                // callback above can use its SN_IMEI_ID and DevicePassword.
                deviceInfo = SafeApplication.getInstance().getDeviceByImei(imei);
                final String pas1=mLeOrignPass.getContentText();
                final String pas2=mLeNewPass.getContentText();
                final String pas3=mLeNewPassConfirm.getContentText();
                // The checks run in order and the first failure shows a toast and returns without
                // any request; for example old "1234" typed correctly, new "abcd" and confirm
                // "abce" passes the first two checks and stops at password_not_match_new.
                if(!deviceInfo.DevicePassword.equals(pas1)){
                    MessageTools.showToastTextShort(R.string.password_not_match_old,SetDevicePasswordActivity.this);
                    return;
                }
                else if(pas2.equals("")){
                    MessageTools.showToastTextShort(R.string.password_not_allow_empty,SetDevicePasswordActivity.this);
                    return;
                }else if(!pas2.equals(pas3)){
                    MessageTools.showToastTextShort(R.string.password_not_match_new,SetDevicePasswordActivity.this);
                    return;
                }else{
                    mDefineProgressDialog.show();
                    // Sends the new password as the parameter of command "F20" to this device; the
                    // result arrives in the commandTools listener.
                    commandTools.doSingleCommand(pas2,deviceInfo.SN_IMEI_ID,"F20");
                }
            }
        });

        mLeOrignPass=(LabelEditText)findViewById(R.id.et_orgin_pas);
        mLeNewPass =(LabelEditText)findViewById(R.id.et_new_pas);
        mLeNewPassConfirm =(LabelEditText)findViewById(R.id.et_new_pas_confirm);

        mDefineProgressDialog =new DefineProgressDialog(this);
        mBtnConfirm =(ScaleTextView)findViewById(R.id.btn_confirm);
        // The width setup has to wait until the layout is measured, so it runs in a pre-draw
        // listener; returning true each time lets the frame draw normally.
        mBtnConfirm.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(mInited)
                    return true;

                Utility.initWidth(SetDevicePasswordActivity.this, R.id.common_layout);
                mInited=true;

                return true;
            }
        });
        // Runs the same three checks as the function icon, but saves directly on the server with
        // the imei extra and sends no device command.
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String imei = getIntent().getStringExtra("imei");
                // This local variable shadows the field, so this path never fills the field that
                // the command callback reads.
                final DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(imei);
                final String pas1=mLeOrignPass.getContentText();
                final String pas2=mLeNewPass.getContentText();
                final String pas3=mLeNewPassConfirm.getContentText();
                if(!deviceInfo.DevicePassword.equals(pas1)){
                    MessageTools.showToastTextShort(R.string.password_not_match_old,SetDevicePasswordActivity.this);
                    return;
                }
                else if(pas2.equals("")){
                    MessageTools.showToastTextShort(R.string.password_not_allow_empty,SetDevicePasswordActivity.this);
                    return;
                }else if(!pas2.equals(pas3)){
                    MessageTools.showToastTextShort(R.string.password_not_match_new,SetDevicePasswordActivity.this);
                    return;
                }else{
                    mDefineProgressDialog.show();
                    mService.updateDevicePassword(imei,pas2, new HTTPRemote.CallbackListener() {
                        @Override
                        public void callBack(String data, boolean isCompleted) throws JSONException {
                            // The dialog is hidden first so that it closes on success, on a failed
                            // result and on an incomplete request alike.
                            mDefineProgressDialog.hide();
                            if(isCompleted){
                                ResultInfo resultInfo = Utility.getResultInfo(data);
                                if(resultInfo.state){
                                    MessageTools.showToastTextShort(R.string.save_succeed,SetDevicePasswordActivity.this);
                                    finish();
                                    // Writes the new password into the DeviceInfo object returned
                                    // by getDeviceByImei, so a later old-password check on that
                                    // object compares against the value just saved.
                                    deviceInfo.DevicePassword = pas2;
                                }else {
                                    MessageTools.showToastTextShort(R.string.save_failed ,SetDevicePasswordActivity.this);
                                }
                            }else{
                                MessageTools.showToastTextShort(R.string.save_failed,SetDevicePasswordActivity.this);
                            }
                        }
                    });
                }
            }
        });
    }
}
