/*
 * Lets the user change either their own account password or a tracker's device password, depending
 * on the "type" intent extra ("user" or any other value). Both paths first require the
 * original-password field to equal the stored password, and the new password to be non-empty and
 * match its confirmation. The account path makes one call to the user service. The device path has
 * two steps: CommandTools sends a command carrying the new password, and only a Status 1 reply
 * leads to updateDevicePassword saving it through the tracker service.
 */
package com.bratara.MTSafe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.api.RestfulWCFServiceUser;
import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.ResultInfo;
import com.bratara.MTSafe.datastructure.UserInfo;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.LabelEditText;

import java.util.List;

import org.json.JSONException;

public class SetPasswordActivity extends CommonActivity {
    public static final int REQUEST_CODE = 225165165;
    public static final String   FIELD_PASSWORD_USER  = "user_passwrod";
    /**
     * Returned under the "field" extra of the RESULT_OK intent once the tracker password is saved,
     * so the caller can tell which value changed.
     */
    public static final String FIELD_PASSWROD_TRACKER="tracker_password";


    private RestfulWCFServiceTracker serviceTracker = new RestfulWCFServiceTracker();
    private RestfulWCFServiceUser serviceUser = new RestfulWCFServiceUser();

    private LabelEditText mLeOrignPass;
    private LabelEditText mLeNewPass;
    private LabelEditText mLeNewPassConfirm;

    private SettingTools settingTools;
    private UserInfo userInfo;
    private DeviceInfo deviceInfo;
    /**
     * "user" selects the account path, and any other value selects the device path; it is read
     * from the intent in initAllComponent.
     */
    private String type = "";

    private DefineProgressDialog mDefineProgressDialog;
    /**
     * Receives the reply to the device-password command sent from the click handler, so the
     * tracker password reaches the server only after the device itself acknowledges.
     */
    private CommandTools commandTools  = new CommandTools(new CommandTools.CallBackListener() {

            @Override
            public void noPermissionToSendCommand(String[] imeiArray) {
            }

            @Override
            public void returnResponseResult(List<CommandStateInfo> array) {
                if (array.size() != 0) {
                    // Only the first state entry is read, because a single IMEI is commanded.
                    CommandStateInfo info = array.get(0);
                    // On Status 1 the dialog is hidden and updateDevicePassword re-reads the
                    // new-password field and shows its own dialog. -100 closes the dialog
                    // silently, -1000 and -2 show offline and timeout toasts, and any other status
                    // leaves the dialog as it is.
                    if (info.Status == 1) {
                        mDefineProgressDialog.hide();
                        updateDevicePassword( mLeNewPass.getContentText());
                    } else if (info.Status == -100) {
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

            }

            @Override
            public void returnOfflineDevices(String[] imeiArray) {
                // A non-empty list only shows the buffered-offline message; the progress dialog is
                // not touched here.
                if (imeiArray.length > 0) {
                    MessageTools.showResponseOfflineWithBuffer(getBaseContext());
                }
            }
        });
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device_password);
        initAllComponent();

    }

    private void initAllComponent() {
        settingTools = new SettingTools(this);
        initLeftIcon();
        // Read before the views are used because it decides which model object is loaded and which
        // input type the fields get.
        type = getIntent().getStringExtra("type");

        mLeOrignPass = (LabelEditText) findViewById(R.id.et_orgin_pas);
        mLeNewPass = (LabelEditText) findViewById(R.id.et_new_pas);
        mLeNewPassConfirm = (LabelEditText) findViewById(R.id.et_new_pas_confirm);
        if(type.equals("user")){
            userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        }else{
            // On the device path all three fields are switched to input type 5, while the user
            // path keeps the layout's setting.
            mLeOrignPass.setEdInputType(5);
            mLeNewPass.setEdInputType(5);
            mLeNewPassConfirm.setEdInputType(5);
           deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
        }


        mDefineProgressDialog = new DefineProgressDialog(this);
        CommonLinearLayout commonLinearLayout = (CommonLinearLayout) findViewById(R.id.common_layout);
        commonLinearLayout.setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pas1 = mLeOrignPass.getContentText();
                String pas2 = mLeNewPass.getContentText();
                String pas3 = mLeNewPassConfirm.getContentText();
                // Taken from the object passed in, so the old password is checked locally before
                // anything is sent.
                String oldPaswword = "";
                if(type.equals("user")){
                    oldPaswword = userInfo.Password;
                }else{
                    oldPaswword = deviceInfo.DevicePassword;
                }
                // Checks run in order (old password, empty new password, confirmation), and only
                // the first failure shows a toast. For example, a correct old password with an
                // empty new one gives the empty-password toast even if the confirmation differs.
                if (!oldPaswword.equals(pas1)) {
                    MessageTools.showToastTextShort(R.string.password_not_match_old, SetPasswordActivity.this);
                } else if(pas2.equals("")){
                    MessageTools.showToastTextShort(R.string.password_not_allow_empty, SetPasswordActivity.this);
                }else if (!pas2.equals(pas3)) {
                    MessageTools.showToastTextShort(R.string.password_not_match_new, SetPasswordActivity.this);
                } else {
                    if(type.equals("user")){
                        // pas3 equals pas2 at this point, so the confirmed value is what gets
                        // sent.
                        updateUserPassword(pas1,pas3);
                    }else{
                        // Sends command "F20" with the new password as its parameter to this
                        // device's IMEI; the reply comes back through returnResponseResult above.
                        commandTools.doSingleCommand(pas2, deviceInfo.SN_IMEI_ID, "F20");
                    }
                }
            }
        });
    }

    private void updateUserPassword(final String oldPas, final String newPas) {
        // On success the new password is written to the "login_password" setting and to the
        // application's current user, and then the activity finishes. An invalid response or a
        // false state only shows a failure toast and keeps the screen open.
        serviceUser.changePassword(userInfo.Account, oldPas, newPas, new HTTPRemote.CallbackListener() {
            @Override
            public void callBack(String result, boolean valid) throws JSONException {
                if (valid) {
                    ResultInfo info = Utility.getResultInfo(result);
                    if (info.state) {
                        MessageTools.showSaveSucceedToast(SetPasswordActivity.this);
                        settingTools.setStringShared("login_password", newPas);
                        SafeApplication.getInstance().getCurrentUserInfo().Password = newPas;
                        finish();
                    } else {
                        MessageTools.showSaveFailedToast(SetPasswordActivity.this);
                    }
                } else {
                    MessageTools.showSaveFailedToast(SetPasswordActivity.this);
                }
                mDefineProgressDialog.hide();
            }
        });
    }

    private void updateDevicePassword(final String passNew){
        final String imei = deviceInfo.SN_IMEI_ID;
        // Looks up the application's DeviceInfo for this IMEI. This local shadows the field, so
        // the final password write goes to that instance and not to the one from the intent.
        final DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(imei);
        mDefineProgressDialog.show();
        serviceTracker.updateDevicePassword(imei, passNew, new HTTPRemote.CallbackListener() {
            @Override
            public void callBack(String result, boolean valid) throws JSONException {
                // Hidden first, so the dialog closes on every outcome.
                mDefineProgressDialog.hide();
                if (valid) {
                    ResultInfo info = Utility.getResultInfo(result);
                    if (info.state) {
                        MessageTools.showToastTextShort(R.string.save_succeed, SetPasswordActivity.this);
                        Intent intent = new Intent();
                        intent.putExtra("field", FIELD_PASSWROD_TRACKER);
                        // The caller gets RESULT_OK with "field" set to FIELD_PASSWROD_TRACKER.
                        setResult(RESULT_OK, intent);
                        finish();
                        // Runs after finish() is requested; finish only schedules teardown, so the
                        // field can still be read here.
                        deviceInfo.DevicePassword = mLeNewPass.getContentText();
                    } else {
                        MessageTools.showToastTextShort(R.string.save_failed, SetPasswordActivity.this);
                    }
                } else {
                    MessageTools.showToastTextShort(R.string.save_failed, SetPasswordActivity.this);

                }
            }
        });
    }
}
