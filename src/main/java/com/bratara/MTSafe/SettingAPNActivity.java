/*
 * Edits a tracker's APN name, account and password and sends them to the device by SMS. The fields
 * are first filled from the device's EEP parameters at 2801, 2802 and 2803, then replaced by any
 * non-null APN values on the DeviceInfo. If the name is still empty, the phone's own APN name
 * fills it. Confirming the dialog sends one A21 message through SMSTool, and SMSTool is released
 * in onDestroy.
 */
package com.bratara.MTSafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.bratara.MTSafe.common.EEP2Helper;
import com.bratara.MTSafe.common.SMSTool;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.EEPContent;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.LabelEditText;

import java.util.List;

public class SettingAPNActivity extends CommonActivity {
    /**
     * The EEP entry at this address fills the APN name field; 2802 fills the account field and
     * 2803 the password field.
     */
    private  final  String APN="2801";
    private  final String APN_NAME="2802";
    private final String  APN_PASSWORD="2803";

    private  LabelEditText edAPNName;
    private LabelEditText edAccount;
    private  LabelEditText edPassword;
    private SMSTool smsTool;
    private  DefineProgressDialog defineProgressDialog;
    private DeviceInfo deviceInfo;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_apn);
        initAllComponents();



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SMSTool created in initAllComponents.
        smsTool.release();
    }

    private  void  initAllComponents(){
        smsTool = new SMSTool(this, new SMSTool.OnSMSListeners() {
            @Override
            public void onSucceedReceivedSMS() {
                defineProgressDialog.hide();
                deviceInfo.APNName = edAPNName.getContentText();
                deviceInfo.APNAccount = edAccount.getContentText();
                deviceInfo.APNPassword = edPassword.getContentText();
            }

            @Override
            public void onFailedReceivedSMS() {
                defineProgressDialog.hide();
            }

            @Override
            public void onSucceedReceivedSMSAndCallback(String message, String imei) {
            }
        });

        // Created here so show() in sendSmsToEditAPN has a dialog by the time any click can
        // happen.
        defineProgressDialog = new DefineProgressDialog(this);

        // The "selectDevice" extra supplies both the EEPParams list scanned below and the SIM
        // number and password used when sending.
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("selectDevice");
       List<EEPContent> list  = deviceInfo.EEPParams;
        edAPNName = (LabelEditText) findViewById(R.id.et_apn_name);
        edAccount = (LabelEditText) findViewById(R.id.et_apn_account);
        edPassword = (LabelEditText) findViewById(R.id.et_apn_password);
        initLeftIcon();
        CommonLinearLayout linearLayout = (CommonLinearLayout) findViewById(R.id.common_layout);
        linearLayout.setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions are printed and otherwise ignored, so a failed send gives no message
                // on screen.
                try {
                    sendSmsToEditAPN();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        try {
            for(EEPContent eepContent : list){
                if(eepContent.EEPAddress.equals(APN)) {
                    // EEP values are stored as hex and pass through hex2Unicode before display.
                    edAPNName.setContentText(EEP2Helper.hex2Unicode(eepContent.EEPParamValue));
                }

                if(eepContent.EEPAddress.equals(APN_PASSWORD))
                    edPassword.setContentText(EEP2Helper.hex2Unicode(eepContent.EEPParamValue));
                if(eepContent.EEPAddress.equals(APN_NAME))
                    edAccount.setContentText(EEP2Helper.hex2Unicode(eepContent.EEPParamValue));
            }

            // Applied after the loop, so non-null values on DeviceInfo take precedence over the
            // EEP values.
            if(deviceInfo.APNName != null){
                edAPNName.setContentText(deviceInfo.APNName);
            }

            if(deviceInfo.APNAccount != null){
                edAccount.setContentText(deviceInfo.APNAccount);
            }
            if(deviceInfo.APNPassword != null){
                edPassword.setContentText(deviceInfo.APNPassword);
            }
            // Runs last, so the phone's APN name only fills a field that is still empty after both
            // other sources.
            if(edAPNName.getContentText().equals("")){
                edAPNName.setContentText(Utility.getApnName(this));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private  void  sendSmsToEditAPN() throws Exception{
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.setting_apn_by_sms);
        alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                defineProgressDialog.show();
                // The format is password, "A21", four empty fields, then name, account and
                // password. For example, password "pw" with name "internet" and an empty account
                // and password gives "pw,A21,,,,internet,,".
                String message = String.format("%s,A21,,,,%s,%s,%s",
                        deviceInfo.DevicePassword,
                        edAPNName.getContentText(),
                        edAccount.getContentText(),
                        edPassword.getContentText());

               // Sent to the device's SIM number; the outcome arrives in the OnSMSListeners
               // callbacks, which hide the progress dialog.
               smsTool.sendMessage(deviceInfo.DeviceSIMNO,message,deviceInfo.SN_IMEI_ID);

            }
        });
        alertDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }
}
