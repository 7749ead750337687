/*
 * Edits the three authorized numbers of one tracker and sends them as command A71 through
 * CommandTools. The IMEI and the current numbers arrive as intent extras. On a Status 1 reply the
 * application's matching device gets EEP entries 7001 to 7003 rewritten as padded hex, ACTION is
 * broadcast, and the activity finishes. Failure statuses, offline devices, missing permission and
 * network errors show a toast and close the progress dialog, without finishing.
 */
package com.bratara.MTSafe;

import android.os.Bundle;
import android.view.View;

import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.common.EEP2Helper;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.EEPContent;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.LabelEditText;

import java.util.List;

public class SettingAuthNumberActivity extends CommonActivity {

    /**
     * Sent through Utility.sendBroadcast after a successful save, once the device's EEP entries
     * have been rewritten.
     */
    public static final String ACTION = "com.bratara.MTSafe.Action.SetAuthNumber";
    private LabelEditText mLeNumber1;
    private LabelEditText mLeNumber2;
    private LabelEditText mLeNumber3;

    private String mImei = "";
    /**
     * initAllComponents replaces this array with the "authNumberArray" extra, which must hold
     * non-null entries at indexes 0 to 2, since all three are trimmed.
     */
    private String[] mAuthNumberArray = new String[3];

    /**
     * Runs when the command reply arrives. mDefineProgressDialog is declared later, but it is
     * assigned in onCreate before any command can be sent.
     */
    private CommandTools mCommandTools = new CommandTools(new CommandTools.CallBackListener() {
        @Override
        public void noPermissionToSendCommand(String[] imeiArray) {
            MessageTools.showToastTextShort(R.string.no_permission, getBaseContext());
            mDefineProgressDialog.hide();
        }

        @Override
        public void returnResponseResult(List<CommandStateInfo> array) {
            if (array.size() != 0) {
                // Only the first state entry is read, because one IMEI is commanded.
                CommandStateInfo info = array.get(0);
                if (info.Status == 1) {

                    mDefineProgressDialog.hide();
                    MessageTools.showSaveSucceedToast(getBaseContext());
                    // The field texts are re-read at reply time and stored untrimmed.
                    mAuthNumberArray[0] = mLeNumber1.getContentText();
                    mAuthNumberArray[1] = mLeNumber2.getContentText();
                    mAuthNumberArray[2] = mLeNumber3.getContentText();

                    //更新数据
                    DeviceInfo device = SafeApplication.getInstance().getDeviceByImei(mImei);
                    // If no device matches the IMEI, the EEP update is skipped, but the broadcast
                    // and finish still happen.
                    if (device != null) {
                        for (int i = 0; i < device.EEPParams.size(); i++) {
                            EEPContent eepContent = device.EEPParams.get(i);
                            String hexValue = "";
                            // Each address takes one number in order: 7001 the first, 7002 the
                            // second, 7003 the third; other entries are left unchanged.
                            if (eepContent.EEPAddress.equals("7001")) {
                                hexValue = EEP2Helper.toHexString(mAuthNumberArray[0]);
                                // The target length is EEPDefinedLength*2 hex characters, so a
                                // defined length of 16 gives a 32-character value.
                                hexValue = EEP2Helper.padRight("0", hexValue, eepContent.EEPDefinedLength * 2);
                                eepContent.EEPParamValue = hexValue;
                            } else if (eepContent.EEPAddress.equals("7002")) {
                                hexValue = EEP2Helper.toHexString(mAuthNumberArray[1]);
                                hexValue = EEP2Helper.padRight("0", hexValue, eepContent.EEPDefinedLength * 2);
                                eepContent.EEPParamValue = hexValue;
                            } else if (eepContent.EEPAddress.equals("7003")) {
                                hexValue = EEP2Helper.toHexString(mAuthNumberArray[2]);
                                hexValue = EEP2Helper.padRight("0", hexValue, eepContent.EEPDefinedLength * 2);
                                eepContent.EEPParamValue = hexValue;
                            }
                        }
                    }

                    Utility.sendBroadcast(ACTION, SettingAuthNumberActivity.this);
                    finish();
                } else if (info.Status == -100) {
                    MessageTools.showToastTextShort(R.string.response_failed, getBaseContext());
                    mDefineProgressDialog.hide();
                } else if (info.Status == -1000) {
                    MessageTools.showToastTextShort(R.string.response_state_offline, getBaseContext());
                    mDefineProgressDialog.hide();
                } else if (info.Status == -2) {
                    MessageTools.showToastTextShort(R.string.response_state_overtime, getBaseContext());
                    mDefineProgressDialog.hide();
                }
            }
        }

        @Override
        public void noConnectionToNetWork() {
            MessageTools.showToastTextShort(R.string.network_wrong, getBaseContext());
            mDefineProgressDialog.hide();
        }

        @Override
        public void returnOfflineDevices(String[] imeiArray) {
            // An empty array leaves the dialog showing.
            if (imeiArray.length > 0) {
                MessageTools.showResponseOfflineWithBuffer(getBaseContext());
                mDefineProgressDialog.hide();
            }
        }
    });

    private DefineProgressDialog mDefineProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_auth_number);
        initAllComponents();
    }

    private void initAllComponents() {
        initLeftIcon();

        // The dialog shows the "response_sending" text while a command is in flight.
        mDefineProgressDialog = new DefineProgressDialog(this, getResources().getString(R
                .string.response_sending));
        mImei = getIntent().getStringExtra("selectedImei");
        mAuthNumberArray = getIntent().getStringArrayExtra("authNumberArray");

        mLeNumber1 = (LabelEditText) findViewById(R.id.let_number1);
        mLeNumber2 = (LabelEditText) findViewById(R.id.let_number2);
        mLeNumber3 = (LabelEditText) findViewById(R.id.let_number3);
        // Stored values are trimmed for display only.
        mLeNumber1.setContentText(mAuthNumberArray[0].trim());
        mLeNumber2.setContentText(mAuthNumberArray[1].trim());
        mLeNumber3.setContentText(mAuthNumberArray[2].trim());

        CommonLinearLayout commonLinearLayout = (CommonLinearLayout) findViewById(R.id
                .common_layout);
        commonLinearLayout.setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number1 = mLeNumber1.getContentText();
                String number2 = mLeNumber2.getContentText();
                String number3 = mLeNumber3.getContentText();

                // Each number is capped at 16 characters, and empty numbers pass. A 17-character
                // first number, for example, shows the limit toast with ":16" appended and sends
                // nothing.
                if (number1.length() <= 16 && number2.length() <= 16 && number3.length() <= 16) {

                    // Joined in order with commas, so "111", "" and "333" become "111,,333" and
                    // each number keeps its position.
                    String paramValue = number1 + "," + number2 + "," + number3;
                    mDefineProgressDialog.show();
                    mCommandTools.doSingleCommand(paramValue, mImei, "A71");

                } else {
                    MessageTools.showToastTextShort(getString(R.string
                            .max_value_length_tips) + ":16", SettingAuthNumberActivity.this);
                }
            }
        });
    }
}
