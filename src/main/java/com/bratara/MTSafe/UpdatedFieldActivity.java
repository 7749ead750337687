/*
 * Edits one field of a user profile or of a tracker device and saves it to the server. The
 * launching Intent gives "field" (matched against the FIELD_ constants) and "type" ("user" or
 * anything else for a tracker), plus the UserInfo for users; initAllComponents labels the single
 * input, sets its hint and prefills user values. Tapping the title bar's function icon copies the
 * input into the user or device object and sends it through the user or tracker service, except
 * the account field, which binds a secondary account using the extra password input. The shared
 * callbackListener closes the progress dialog and, when the server's ResultInfo reports success,
 * returns the field and new value with RESULT_OK.
 */
package com.bratara.MTSafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.api.RestfulWCFServiceUser;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.DeviceInfoSimple;
import com.bratara.MTSafe.datastructure.ResultInfo;
import com.bratara.MTSafe.datastructure.UserInfo;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.bratara.MTSafe.widgets.ScaleTextView;

import org.json.JSONException;

public class UpdatedFieldActivity extends CommonActivity {
    private LabelEditText etField;
    private LabelEditText etPass;
    private ScaleTextView tvHint;
    private String field;
    /**
     * Set on each save tap and echoed back in the result Intent under "value".
     */
    private String value;
    private DefineProgressDialog defineProgressDialog;
    private RestfulWCFServiceUser restfulWCFServiceUser = new RestfulWCFServiceUser();
    private RestfulWCFServiceTracker restfulWCFServiceTracker = new RestfulWCFServiceTracker();
    /**
     * This default is replaced by the Intent's "userInfo" only when type is "user"; tracker edits
     * never read it.
     */
    private UserInfo userInfo = new UserInfo();
    public static final int REQUEST_CODE = 883001;

    /**
     * These strings are the accepted values of the "field" extra and are returned unchanged in the
     * result Intent.
     */
    public static final String FIELD_TRACKER_NAME = "tracker_name";
    public static final String FIELD_TRACKER_REMARK = "tracker_remark";
    public static final String FIELD_TRACKER_SIMNO = "tracker_simno";
    public static final String FIELD_USER_NAME = "user_name";
    public static final String FIELD_USER_ACCOUNT = "user_account";
    public static final String FIELD_USER_PHONE = "user_phone";
    public static final String FIELD_USER_ADDRESS = "user_address";
    public static final String FIELD_USER_EMAIL = "user_email";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_field);
        initAllComponents();
    }

    private void initAllComponents() {
        etField = (LabelEditText) findViewById(R.id.et_field);
        etPass = (LabelEditText) findViewById(R.id.et_field_pass);
        tvHint = (ScaleTextView) findViewById(R.id.tv_field_hint);
        defineProgressDialog = new DefineProgressDialog(this);
        field = getIntent().getStringExtra("field");
        String type = getIntent().getStringExtra("type");


        // type is also captured by the save listener below to choose between the user and tracker
        // services.
        if (type.equals("user")) {
            userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        }

        // One string resource serves as both the input's hint and the text under it.
        int hitId = 0;
        if (field.equals(FIELD_USER_NAME)) {
            hitId = R.string.userinfo_username_hint;
            etField.setLabel(getString(R.string.userinfo_username));
            etField.setContentText(userInfo.Name);
            ((CommonLinearLayout) findViewById(R.id.common_layout)).setTitle(getString(R.string.userinfo_username));
        } else if (field.equals(FIELD_USER_ACCOUNT)) {
            // The account field starts empty and shows the password input, which the save step
            // sends along with the new account.
            hitId = R.string.bindaccount_set_simpleaccount;
            etField.setLabel(getString(R.string.bindaccount_simpleaccount));
            etPass.setVisibility(View.VISIBLE);
            ((CommonLinearLayout) findViewById(R.id.common_layout)).setTitle(getString(R.string.bindaccount_simpleaccount));
        } else if (field.equals(FIELD_USER_PHONE)) {
            hitId = R.string.userinfo_phoneno_hint;
            etField.setLabel(getString(R.string.userinfo_phoneno));
            // Phone and email fields also switch the input type so a matching keyboard is offered.
            etField.setInputType(InputType.TYPE_CLASS_PHONE);
            etField.setContentText(userInfo.Telephone);
            ((CommonLinearLayout) findViewById(R.id.common_layout)).setTitle(getString(R.string.userinfo_phoneno));
        } else if (field.equals(FIELD_USER_ADDRESS)) {
            hitId = R.string.userinfo_address_hint;
            etField.setLabel(getString(R.string.userinfo_address));
            etField.setContentText(userInfo.Address);
            ((CommonLinearLayout) findViewById(R.id.common_layout)).setTitle(getString(R.string.userinfo_address));
        } else if (field.equals(FIELD_USER_EMAIL)) {
            hitId = R.string.userinfo_email_hint;
            etField.setLabel(getString(R.string.userinfo_email));
            etField.setContentText(userInfo.Email);
            etField.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            ((CommonLinearLayout) findViewById(R.id.common_layout)).setTitle(getString(R.string.userinfo_email));
        } else if (field.equals(FIELD_TRACKER_NAME)) {
            // Tracker fields start empty because the device object is only read from the Intent
            // when saving.
            hitId = R.string.tips_set_device_name;
            etField.setLabel(getString(R.string.device_name));
            ((CommonLinearLayout) findViewById(R.id.common_layout)).setTitle(getString(R.string.device_name));
        } else if (field.equals(FIELD_TRACKER_REMARK)) {
            hitId = R.string.deviceinfo_remark_hint;
            etField.setLabel(getString(R.string.device_remark));
            ((CommonLinearLayout) findViewById(R.id.common_layout)).setTitle(getString(R.string.device_remark));
        } else if (field.equals(FIELD_TRACKER_SIMNO)) {
            hitId = R.string.deviceinfo_phone_hint;
            etField.setLabel(getString(R.string.device_simno));
            etField.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            ((CommonLinearLayout) findViewById(R.id.common_layout)).setTitle(getString(R.string.device_simno));
        }
        etField.setHint(getString(hitId));
        // setText is given the resource id, so the hint text is looked up from resources.
        tvHint.setText(hitId);

        ((CommonLinearLayout) findViewById(R.id.common_layout)).setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before branching so every request path is covered;
                // callbackListener dismisses it.
                defineProgressDialog.show();
                value = etField.getContentText();
                if (type.equals("user")) {
                    if (field.equals(FIELD_USER_NAME)) {
                        userInfo.Name = value;
                    } else if (field.equals(FIELD_USER_ACCOUNT)) {
                        // The account change returns after bindSimpleAccount, so editUserInfo is
                        // not called for it; the other user fields fall through to editUserInfo,
                        // which sends the whole UserInfo.
                        userInfo.User_Second_Account = value;
                        restfulWCFServiceUser.bindSimpleAccount(userInfo.Account, etPass.getContentText(), value, callbackListener);
                        return;
                    } else if (field.equals(FIELD_USER_PHONE)) {
                        userInfo.Telephone = value;
                    } else if (field.equals(FIELD_USER_ADDRESS)) {
                        userInfo.Address = value;
                    } else if (field.equals(FIELD_USER_EMAIL)) {
                        userInfo.Email = value;
                    }
                    restfulWCFServiceUser.editUserInfo(userInfo, callbackListener);
                } else {
                    // The device object is deserialized from the Intent on each tap, so a failed
                    // save followed by a retry starts from the Intent's copy again.
                    DeviceInfoSimple deviceInfoSimple =
                            (DeviceInfoSimple) getIntent().getSerializableExtra("");
                    if (field.equals(FIELD_TRACKER_NAME)) {
                        deviceInfoSimple.Name = value;
                    } else if (field.equals(FIELD_TRACKER_REMARK)) {
                        deviceInfoSimple.Remark = value;
                    } else if (field.equals(FIELD_TRACKER_SIMNO)) {
                        deviceInfoSimple.PhoneNo = value;
                    }
                    restfulWCFServiceTracker.updateDevice(deviceInfoSimple, callbackListener);
                }
            }
        });
    }
    /**
     * One listener handles all three services' responses.
     */
    private HTTPRemote.CallbackListener callbackListener = new HTTPRemote.CallbackListener() {
        @Override
        public void callBack(String response, boolean isOK) throws JSONException {
            // Dismissing first means a failure leaves the form open with its input for another
            // try.
            defineProgressDialog.dismiss();
            if (isOK) {
                // isOK reflects the HTTP call; resultInfo.state is the server's own verdict on the
                // save.
                ResultInfo resultInfo = Utility.getResultInfo(response);
                if (resultInfo.state) {
                    MessageTools.showToastTextShort(R.string.save_succeed, UpdatedFieldActivity.this);
                    // The caller receives the edited field name and its new value so it can update
                    // its display without reloading.
                    Intent intent = new Intent();
                    intent.putExtra("field", field);
                    intent.putExtra("value", value);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    MessageTools.showToastTextShort(R.string.save_failed, UpdatedFieldActivity.this);
                }

            } else {
                MessageTools.showToastTextShort(R.string.save_failed, UpdatedFieldActivity.this);
            }
        }
    };
}
