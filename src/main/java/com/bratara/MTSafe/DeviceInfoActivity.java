/*
 * Shows one tracker device's details (name, SIM number, remark, IMEI, firmware version and icon),
 * looked up by the "imei" intent extra, and lets the user edit them, start a firmware over-the-air
 * update, remove the device or replace its icon. Edits open other activities, whose results come
 * back as broadcasts handled by the receiver registered in onStart. An OTA update sends an "FC5"
 * command through commandTools; when the device is not online, an "A00" SMS goes out first and the
 * FC5 command follows from the SMS callback while otaSwitch is set. A new icon comes from the
 * camera or a picker, may be cropped, and is then uploaded by uploadIcon on a background thread,
 * which reports back through mHandlerUpload. mCurrentPhotoFile links these steps: it is set when a
 * capture or pick starts, read by the crop, upload and handler, and cleared by the handler after a
 * successful upload.
 */
package com.bratara.MTSafe;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.common.CircleIconTools;
import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.SMSTool;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.UploadUtil;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.ResultInfo;
import com.bratara.MTSafe.widgets.CircleImageView;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class DeviceInfoActivity extends CommonActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the four flows apart
     * by these values.
     */
    private static final int CAMERA_WITH_DATA = 3023; // 照相获取图片 RESULT
    private static final int PHOTO_PICKED_WITH_DATA = 3021; // 用户相册
    /**
     * onActivityResult never tests this code by name; on API 19 and above a crop result falls
     * through to its final branch, which uploads.
     */
    private static final int PHOTO_CROP = 3028;
    private static final int GALLERY_KITKAT_INTENT_CALLED = 5558;

    private String selectedImei;
    /**
     * Static, so it is shared by every instance of this activity. It names the file that the
     * camera, the picker or the crop writes into and that the upload sends.
     */
    private static File mCurrentPhotoFile;
    /**
     * Camera folder under the external storage root; doTakePhoto and doPickPhotoFromGallery create
     * it before naming a new file in it.
     */
    private static File PHOTO_DIR = new File(
            Environment.getExternalStorageDirectory() + "/DCIM/Camera");
    private DeviceInfo deviceInfo;

    private ScaleTextView mTxtDeviceName, mTxtDeviceSimNo, mTxtDeviceRemark,
            mVer, mProgress, mTxtDevicePassword, mTxtImei;

    // 一键升级监听
    private boolean otaSwitch = false;
    /**
     * Created in initAllComponents and released in onDestroy; its callbacks drive otaSwitch during
     * an offline OTA.
     */
    private SMSTool smsTool;
    private Dialog mTakePhotoDialog;
    /**
     * Action broadcast after a successful icon upload, with "imei" and "icon_name" extras.
     */
    public static String UPDATE_ICON_ACTION = "update_icon_action";

    /**
     * Receives the responses to commands sent with doSingleCommand, plus the offline, permission
     * and network failure callbacks.
     */
    private CommandTools commandTools = new CommandTools(new CommandTools.CallBackListener() {
        @Override
        public void returnResponseResult(List<CommandStateInfo> responseResults) {
            // Only the first response in the list is read; an empty list leaves the progress text
            // as it was.
            if (responseResults.size() != 0) {
                CommandStateInfo responseResultTemp = responseResults.get(0);
                // Response commands other than FC7 and FC3 are ignored.
                if (responseResultTemp.ResponseCommand.equals("FC7")) {
                    mProgress.setText(R.string.ota_fc7);
                } else {
                    if (responseResultTemp.ResponseCommand.equals("FC3")) {
                        // The FC3 text must split on '|' into exactly three fields. For example
                        // "OTASUCCESS|V2|x" gives temp[0] = "OTASUCCESS" and temp[1] = "V2", so
                        // the screen shows V2 as the firmware version; any other field count or
                        // first field shows the failure text.
                        String temp[] = responseResultTemp.ResponseText
                                .split("\\|");
                        if (temp.length != 3) {
                            mProgress.setText(R.string.ota_fc31);
                        } else {
                            if ("OTASUCCESS".equals(temp[0])) {
                                mProgress.setText(R.string.ota_fc32);
                                // Updating deviceInfo means later version comparisons in doOTA use
                                // the firmware the device reported.
                                deviceInfo.FirmWareVersion = temp[1];
                                mVer.setText(getText(R.string.device_firmver)
                                        + ":" + deviceInfo.FirmWareVersion);
                            } else {
                                mProgress.setText(R.string.ota_fc31);
                            }
                        }
                    }

                }
            }
        }

        @Override
        public void returnOfflineDevices(String[] imeis) {
            // The offline notice appears only when at least one IMEI came back as offline.
            if (imeis.length > 0) {
                MessageTools.showResponseOfflineWithBuffer(getBaseContext());
            }
        }

        @Override
        public void noPermissionToSendCommand(String[] imeis) {
            MessageTools.showToastTextShort(R.string.no_permission,
                    DeviceInfoActivity.this);
        }

        @Override
        public void noConnectionToNetWork() {
            MessageTools.showToastTextShort(R.string.network_wrong,
                    DeviceInfoActivity.this);
        }
    }, 10000, true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initAllComponents, because every findViewById call there
        // needs it.
        setContentView(R.layout.activity_device_info);
        initAllComponents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SMSTool created in initAllComponents.
        smsTool.release();
    }

    private SettingTools mSettingTools;
    private CircleImageView mIcon;
    private CircleIconTools mCircleIconTools = new CircleIconTools();
    private RestfulWCFServiceTracker mService = new RestfulWCFServiceTracker();
    private DefineProgressDialog mprogressDislog;

    private void initAllComponents() {
        // The success and failure callbacks only set or clear otaSwitch. The callback with a
        // message sends FC5 only while otaSwitch is true, then clears it, so one confirmed OTA
        // sends at most one FC5 from here.
        smsTool = new SMSTool(this, new SMSTool.OnSMSListeners() {

            @Override
            public void onSucceedReceivedSMS() {
                otaSwitch = true;
            }

            @Override
            public void onFailedReceivedSMS() {
                otaSwitch = false;
            }

            @Override
            public void onSucceedReceivedSMSAndCallback(String message,
                                                        String phoneNumber) {
                if (otaSwitch) {
                    mProgress.setText(R.string.ota_doing);
                    otaSwitch = false;
                    // The command text is NewFirmWareVersion,DeviceType,FirmWareVersion plus a
                    // fourth field: 1 when DeviceType equals 0x42 and 0 otherwise. doOTA builds
                    // the same text for online devices.
                    String command = deviceInfo.NewFirmWareVersion + ","
                            + deviceInfo.DeviceType + ","
                            + deviceInfo.FirmWareVersion;
                    if (deviceInfo.DeviceType == 0x42) {
                        command += ",1";

                    } else {
                        command += ",0";
                    }
                    commandTools.doSingleCommand(command, selectedImei, "FC5");

                }
            }
        });
        // The "imei" extra is required; if it is missing, getStringExtra returns null and toString
        // throws.
        selectedImei = getIntent().getStringExtra("imei").toString();

        // Read once here. Every method below reads its fields directly, so the IMEI must belong to
        // a known device.
        deviceInfo = SafeApplication.getInstance().getDeviceByImei(
                selectedImei);
        mSettingTools = new SettingTools(this);

        mIcon = (CircleImageView) findViewById(R.id.iv_icon);
        mprogressDislog = new DefineProgressDialog(this);
        mTxtDeviceName = (ScaleTextView) findViewById(R.id.txt_name);
        mTxtDeviceSimNo = (ScaleTextView) findViewById(R.id.txt_simno);
        mTxtDeviceRemark = (ScaleTextView) findViewById(R.id.txt_remark);
        mTxtDevicePassword = (ScaleTextView) findViewById(R.id.txt_password);
        mTxtImei = (ScaleTextView) findViewById(R.id.txt_imei);

        mVer = (ScaleTextView) findViewById(R.id.tv_ota_old);
        mVer.setText(getText(R.string.device_firmver) + ":"
                + deviceInfo.FirmWareVersion);

        mProgress = (ScaleTextView) findViewById(R.id.tv_ota_progress);

        findViewById(R.id.ly_name).setOnClickListener(mClickListener);
        findViewById(R.id.ly_simno).setOnClickListener(mClickListener);
        findViewById(R.id.ly_remark).setOnClickListener(mClickListener);
        findViewById(R.id.ly_password).setOnClickListener(mClickListener);
        // The APN row is shown and made clickable only when isInChina returns a nonzero value;
        // otherwise it keeps the visibility the layout gives it.
        if (Utility.isInChina(this) != 0) {
            findViewById(R.id.ly_apn).setOnClickListener(mClickListener);
            findViewById(R.id.ly_apn).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.ly_ota).setOnClickListener(mClickListener);
        findViewById(R.id.ly_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taking or picking a photo needs an SD card. The dialog is built on first use and
                // reused, and both of its buttons go to mClickListener.
                if (!Utility.checkSDCard()) {
                    MessageTools.showToastTextShort(R.string.no_sd_no_photo,
                            DeviceInfoActivity.this);
                } else {
                    if (mTakePhotoDialog == null) {
                        mTakePhotoDialog = new Dialog(DeviceInfoActivity.this,
                                R.style.activity_translucent);
                        mTakePhotoDialog.setContentView(R.layout.dialog_take_photo);
                        mTakePhotoDialog.findViewById(R.id.btn_take_photo)
                                .setOnClickListener(mClickListener);
                        mTakePhotoDialog.findViewById(R.id.btn_gallary)
                                .setOnClickListener(mClickListener);
                    }
                    mTakePhotoDialog.show();
                }

            }
        });
        // This check compares the raw version strings, while the one below removes ".OTA" first.
        // For example "1.2.OTA" against "1.2" makes this row visible but leaves the progress text
        // hidden.
        if (!deviceInfo.FirmWareVersion.equals(deviceInfo.NewFirmWareVersion)) {
            findViewById(R.id.ly_ota).setVisibility(View.VISIBLE);
        }

        CommonLinearLayout layout = (CommonLinearLayout) findViewById(R.id.common_layout);
        layout.setOnFunctionIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last remaining tracker cannot be removed, so removal needs at least two.
                if (SafeApplication.getInstance().getAllTrackers().size() <= 1) {
                    MessageTools.showToastTextLong(getResources().getString(
                            R.string.can_not_remove_tracker),
                            DeviceInfoActivity.this);
                } else {
                    Utility.showAlertDialog(DeviceInfoActivity.this,
                            R.string.confirm_remove_device,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The device is looked up again when the user confirms; if it
                                    // is gone by then, nothing is sent.
                                    DeviceInfo deviceInfo = SafeApplication
                                            .getInstance().getDeviceByImei(
                                                    selectedImei);
                                    if (deviceInfo != null) {
                                        mprogressDislog.show();
                                        mService.removeTracker(selectedImei,
                                                SafeApplication.getInstance()
                                                        .getCurrentUserInfo().Account,
                                                deviceInfo.DevicePassword,
                                                new HTTPRemote.CallbackListener() {
                                                    @Override
                                                    public void callBack(
                                                            String serviceResultString,
                                                            boolean valid)
                                                            throws JSONException {
                                                        if (valid) {
                                                            ResultInfo result = Utility
                                                                    .getResultInfo(serviceResultString);
                                                            // On success the device is removed from the
                                                            // application's list before the broadcast goes out,
                                                            // so receivers that reload the list no longer find
                                                            // it.
                                                            if (result.state) {
                                                                SafeApplication
                                                                        .getInstance()
                                                                        .removeDeviceByImei(
                                                                                selectedImei);

                                                                // Receivers must listen for this exact action string
                                                                // to refresh after a removal; "imei" names the device.
                                                                Bundle removed = new Bundle();
                                                                removed.putString("imei", selectedImei);
                                                                Utility.sendBroadcast(
                                                                        "com.meitraci.MTSafe.action.RemoveTracker",
                                                                        DeviceInfoActivity.this, removed);

                                                                MessageTools
                                                                        .showToastTextShort(
                                                                                R.string.delete_success,
                                                                                DeviceInfoActivity.this);

                                                            } else {
                                                                MessageTools
                                                                        .showToastTextShort(
                                                                                R.string.delete_failure,
                                                                                DeviceInfoActivity.this);
                                                            }
                                                        } else {
                                                            MessageTools
                                                                    .showToastTextShort(
                                                                            R.string.delete_failure,
                                                                            DeviceInfoActivity.this);
                                                        }
                                                        // The progress dialog is hidden and the activity
                                                        // finishes whether removal succeeded, failed or got
                                                        // an invalid reply.
                                                        mprogressDislog.hide();
                                                        finish();
                                                    }
                                                });

                                    }
                                }
                            });
                }
            }
        });

        initDeviceIcon();
        // The progress line is shown only when a newer version exists and differs from the current
        // one once ".OTA" is removed from both.
        if (deviceInfo.NewFirmWareVersion != null
                && !deviceInfo.NewFirmWareVersion.replace(".OTA", "").equals(
                deviceInfo.FirmWareVersion.replace(".OTA", ""))) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the detail rows and by the photo dialog's buttons; it dispatches on the clicked
     * view's id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ly_ota:
                    doOTA();
                    break;
                case R.id.ly_name:
                    Intent intent = new Intent(DeviceInfoActivity.this,
                            SetDeviceNameActivity.class);
                    intent.putExtra("imei", selectedImei);
                    // The editor receives the currently shown text as its starting value.
                    intent.putExtra("devicename", mTxtDeviceName.getText()
                            .toString());
                    startActivity(intent);
                    break;
                case R.id.btn_gallary:
                    doPickPhotoFromGallery();
                    break;
                case R.id.btn_take_photo:
                    doTakePhoto();
                    break;
                case R.id.ly_password:
                    Intent intentPassword = new Intent(DeviceInfoActivity.this,
                            SetPasswordActivity.class);

                    // The password and APN screens receive the whole DeviceInfo object, while the
                    // name, SIM and remark screens get only the IMEI and one text value.
                    intentPassword.putExtra("deviceInfo", deviceInfo);
                    intentPassword.putExtra("type", "device");

                    startActivity(intentPassword);
                    break;
                case R.id.ly_simno:
                    Intent intent2 = new Intent(DeviceInfoActivity.this,
                            SetDeviceSimNoActivity.class);
                    intent2.putExtra("imei", selectedImei);
                    // When the SIM row shows the "set SIM number" tip rather than a number, the
                    // editor starts with an empty string.
                    if (mTxtDeviceSimNo.getText().toString()
                            .equals(getText(R.string.tips_set_device_simno))) {
                        intent2.putExtra("simno", "");
                    } else {
                        intent2.putExtra("simno", mTxtDeviceSimNo.getText()
                                .toString());
                    }
                    startActivity(intent2);
                    break;
                case R.id.ly_remark:
                    Intent intent3 = new Intent(DeviceInfoActivity.this,
                            SetDeviceRemarkActivity.class);
                    intent3.putExtra("imei", selectedImei);
                    intent3.putExtra("remark", mTxtDeviceRemark.getText()
                            .toString());
                    startActivity(intent3);
                    break;
                case R.id.ly_apn:
                    Intent intentApn = new Intent(DeviceInfoActivity.this,
                            SettingAPNActivity.class);
                    intentApn.putExtra("selectDevice", deviceInfo);
                    startActivity(intentApn);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set to true when the document picker could not be started and the plain content picker was
     * used instead.
     */
    private boolean isError = false;

    /**
     * Offers an update only when NewFirmWareVersion is non-null and differs from FirmWareVersion
     * after ".OTA" is removed from both. For example "1.5.OTA" against "1.5" counts as the latest
     * version. A CheckOnlineStateSign value of 100 is treated as online; any other value changes
     * the prompt and routes the update through the SMS step.
     */
    private void doOTA() {
        if (deviceInfo.NewFirmWareVersion == null) {
            MessageTools.showToastTextShort(R.string.lastest_verison, this);
        } else {
            if (!deviceInfo.NewFirmWareVersion.replace(".OTA", "").equals(
                    deviceInfo.FirmWareVersion.replace(".OTA", ""))) {
                String message = getString(R.string.new_version)
                        + "("
                        + deviceInfo.NewFirmWareVersion
                        + "):"
                        + getString(R.string.sure_to_ota);
                if (deviceInfo.CheckOnlineStateSign() != 100) {
                    message = getString(R.string.sure_to_ota_after_activate);
                }

                Utility.showAlertDialog(this, message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // The online state is read again when the user confirms, so the
                                // path taken follows the state at that moment, not the one used to
                                // choose the message.
                                if (deviceInfo.CheckOnlineStateSign() != 100) {
                                    // otaSwitch must be set before the SMS goes out, because the
                                    // SMS callback sends FC5 only while it is true.
                                    otaSwitch = true;
                                    smsTool.sendMessage(
                                            deviceInfo.DeviceSIMNO,
                                            "A00",
                                            deviceInfo.SN_IMEI_ID);

                                } else {
                                    mProgress.setText(R.string.ota_doing);
                                    String command = deviceInfo.NewFirmWareVersion
                                            + ","
                                            + deviceInfo.DeviceType
                                            + ","
                                            + deviceInfo.FirmWareVersion;

                                    if (deviceInfo.DeviceType == 0x42) {
                                        command += ",1";

                                    } else {
                                        command += ",0";
                                    }
                                    commandTools.doSingleCommand(command,
                                            selectedImei, "FC5");
                                }
                            }
                        });
            } else {
                MessageTools.showToastTextShort(R.string.lastest_verison, this);
            }
        }
    }

    /**
     * Fills the text rows from deviceInfo and loads the device icon at the square size given by
     * the my_icon_other dimension.
     */
    private void initDeviceIcon() {
        mTxtImei.setText(selectedImei);
        mTxtDeviceName.setText(deviceInfo.DeviceName);
        // An empty SIM number shows the tip text, which the ly_simno click handler recognises and
        // turns back into an empty string.
        if (deviceInfo.DeviceSIMNO.equals("")) {
            mTxtDeviceSimNo.setText(R.string.tips_set_device_simno);
        } else {
            mTxtDeviceSimNo.setText(deviceInfo.DeviceSIMNO);
        }
        mTxtDeviceRemark.setText(deviceInfo.Remark);
        mVer.setText(getText(R.string.device_firmver) + ":"
                + deviceInfo.FirmWareVersion);

        int width = (int) getResources().getDimension(R.dimen.my_icon_other);
        int height = width;
        mCircleIconTools.initDeviceIcon(selectedImei, mIcon, width, height);

    }

    /**
     * 拍照获取图片
     */

    protected void doTakePhoto() {
        // Creates a new timestamped file and asks the camera to write into it through
        // EXTRA_OUTPUT; the result returns as CAMERA_WITH_DATA.
        try {
            PHOTO_DIR.mkdirs();// 创建照片的存储目录
            mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
            final Intent intent = getTakePickIntent(mCurrentPhotoFile);
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            MessageTools.showToastTextShort(R.string.photo_picker_not_found,
                    this);
        }
    }

    /**
     * 用当前时间给取得的图片命名
     */

    private String getPhotoFileName() {
        // The name is the literal IMG, an underscore, fourteen digits from year down to second,
        // then ".jpg". Two photos taken in the same second get the same name, so the second
        // overwrites the first.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMddHHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    public static Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }

    /**
     * 选择图片裁剪
     */
    protected void doPickPhotoFromGallery() {
        // Tries the document picker first. If no activity can handle it, it falls back to the
        // content picker and records the fallback in isError.
        try {
            PHOTO_DIR.mkdirs();// 创建照片的存储目录
            mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
            getPhotoPickIntent(false);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            getPhotoPickIntent(true);
            isError = true;
        }
    }

    public void getPhotoPickIntent(boolean isError) {
        // On API 19 and above without the fallback, it uses ACTION_OPEN_DOCUMENT with
        // GALLERY_KITKAT_INTENT_CALLED; otherwise it uses ACTION_GET_CONTENT with
        // PHOTO_PICKED_WITH_DATA. Both ask for a 1:1, 400 by 400 JPEG written to
        // mCurrentPhotoFile.
        if (Build.VERSION.SDK_INT >= 19 && isError == false) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);// 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 400);// 输出图片大小
            intent.putExtra("outputY", 400);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(mCurrentPhotoFile));
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);

        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/jpeg");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);// 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 400);// 输出图片大小
            intent.putExtra("outputY", 400);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(mCurrentPhotoFile));
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This branch is tested before resultCode, so a return from the content picker uploads
        // whenever a target file is set. Every other request needs RESULT_OK.
        if (null != mCurrentPhotoFile
                && requestCode == PHOTO_PICKED_WITH_DATA) {// 相册选择图片的返回
            uploadIcon();
        } else if (resultCode == RESULT_OK) {
            // Below API 19, a result without data leads to a crop of the saved file, and a result
            // with data uploads at once.
            if (Build.VERSION.SDK_INT < 19) {
                if (data == null) {
                    doCropPhoto(mCurrentPhotoFile);// 对保存的图片进行裁剪
                } else {
                    mTakePhotoDialog.hide();
                    System.out.println("set new photo");

                    uploadIcon();
                }
            } else {
                // An API 19 document pick is resolved to a file path and cropped into
                // mCurrentPhotoFile. If the path cannot be resolved, nothing further happens.
                if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {//4.4选择图片的返回
                    String imagePath = selectImage(this, data);

                    if (imagePath != null) {
                        // The picked image is the crop's input; the crop goes to the generated
                        // file, so the user's picture itself stays as it was.
                        doCropPhoto(new File(imagePath));
                    }
                } else if (requestCode == CAMERA_WITH_DATA) {//4.4拍照的返回
                    // A camera return with no data is cropped first. The crop then returns as
                    // PHOTO_CROP and reaches the final branch, which uploads.
                    if (data == null) {
                        doCropPhoto(mCurrentPhotoFile);// 对保存的图片进行裁剪
                    } else {
                        mTakePhotoDialog.hide();
                        System.out.println("set new photo");
                        uploadIcon();
                    }
                } else {
                    // Reached by PHOTO_CROP and any other code on API 19 and above.
                    mTakePhotoDialog.hide();
                    System.out.println("set new photo");

                    uploadIcon();
                }

            }

        }

    }

    private void showUploadIcon(Bitmap photo) {
        // Does anything only when given null: it then decodes mCurrentPhotoFile at icon size and
        // shows it. Any exception ends the method quietly.
        if (photo == null) {
            try {
                FileInputStream is = new FileInputStream(mCurrentPhotoFile);
                int width = (int) getResources().getDimension(
                        R.dimen.my_icon_other);
                int height = width;
                // getOptions receives the open stream and the target size and returns the options
                // used for decoding.
                BitmapFactory.Options options = mCircleIconTools.getOptions(
                        width, height, is);
                if (photo != null && !photo.isRecycled()) {
                    photo.recycle();
                    System.gc();
                    photo = null;
                }
                photo = BitmapFactory.decodeStream(is, null, options);
                mIcon.setImageBitmap(photo);
                photo = null;
            } catch (Exception e) {
                return;
            }
        }


    }

    /**
     * Values of Message.what that uploadIcon posts to mHandlerUpload.
     */
    private final int UPLOAD_FAILED = 0, UPLOAD_SUCCEED = 1;
    /**
     * Created with no Looper argument while the activity is being constructed, so it runs
     * handleMessage on the main thread. That is why the upload thread reports here instead of
     * touching views itself.
     */
    Handler mHandlerUpload = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_FAILED:
                    MessageTools.showToastTextShort(R.string.upload_icon_failed,
                            DeviceInfoActivity.this);
                    break;
                case UPLOAD_SUCCEED:
                    MessageTools.showToastTextShort(R.string.upload_icon_succeed,
                            DeviceInfoActivity.this);
                    Bitmap photo = null;
                    int width = (int) getResources().getDimension(
                            R.dimen.my_icon_other);
                    int height = width;
                    try {
                        // The stream is passed to getOptions, while the bitmap itself is decoded
                        // from the file path.
                        FileInputStream is = new FileInputStream(
                                mCurrentPhotoFile);
                        BitmapFactory.Options options = mCircleIconTools
                                .getOptions(width, height, is);
                        photo = BitmapFactory.decodeFile(Uri
                                .fromFile(mCurrentPhotoFile).getPath(), options);
                        showUploadIcon(photo);
                        mIcon.setImageBitmap(photo);
                        Bundle bundle = new Bundle();
                        bundle.putString("imei", selectedImei);
                        // icon_name matches the filename field sent with the upload, so receivers
                        // can match the broadcast to the uploaded file.
                        bundle.putString("icon_name", mCurrentPhotoFile.getName());
                        Utility.sendBroadcast(UPDATE_ICON_ACTION,
                                DeviceInfoActivity.this, bundle);
                        mTakePhotoDialog.dismiss();
                        // Clearing the file ends this photo's flow; a later PHOTO_PICKED_WITH_DATA
                        // result then skips the upload branch until a new file is created.
                        mCurrentPhotoFile = null;
                    } catch (IOException e) {
                        // A file that can no longer be opened also clears the file, but the
                        // success toast has already been shown.
                        mCurrentPhotoFile = null;
                    }

                    break;

                default:
                    break;
            }
        }

    };

    private void uploadIcon() {
        // The decoding, compression and HTTP post run off the main thread; the outcome reaches the
        // UI only through mHandlerUpload.
        Thread upload = new Thread() {
            @Override
            public void run() {
                try {
                    // The thumbnail is built at 64 by 64: decoded with options for that size, then
                    // scaled by zoomImage and passed through compressImage.
                    int width = 64;
                    int height = 64;
                    FileInputStream compassStream = new FileInputStream(
                            mCurrentPhotoFile);
                    BitmapFactory.Options compassOption = mCircleIconTools
                            .getOptions(width, height, compassStream);
                    Bitmap bitmap = BitmapFactory.decodeFile(Uri
                                    .fromFile(mCurrentPhotoFile).getPath(),
                            compassOption);
                    Bitmap compassBitMap = Utility.zoomImage(bitmap,
                            width, height);
                    compassBitMap = Utility.compressImage(compassBitMap);
                    // The thumbnail always uses this name in the app's files directory, so each
                    // upload overwrites the last one.
                    File f = new File(getFilesDir().getPath(), "upload_compass.jpg");
                    FileOutputStream fOut = new FileOutputStream(f);
                    // The thumbnail is written as JPEG at quality 85 and the stream is closed
                    // before the post reads the file.
                    compassBitMap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                    fOut.flush();
                    fOut.close();
                    // Both bitmaps are recycled once the thumbnail is on disk, before the network
                    // call.
                    bitmap.recycle();
                    System.gc();
                    compassBitMap.recycle();
                    compassBitMap = null;
                    System.gc();
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("imei", selectedImei);
                    param.put("filename", "" + mCurrentPhotoFile.getName());
                    // Host and port come from RemoteInfo. The multipart post carries the imei and
                    // filename fields, the full picture as uploadfile and the thumbnail as
                    // compassfile.
                    String url = "http://" + RemoteInfo.mServiceUri + ":"
                            + RemoteInfo.mServierPort
                            + "/Tracker/UploadIconPlus";
                    Map<String, File> files = new HashMap<String, File>();
                    files.put("uploadfile", mCurrentPhotoFile);
                    files.put("compassfile", f);
                    String result = UploadUtil.post(url, param, files);
                    ResultInfo resultInfo = Utility.getResultInfo(result);
                    int uploadResult = UPLOAD_FAILED;
                    // The thumbnail file is deleted only when the server reports success; after a
                    // failure it stays until the next upload overwrites it.
                    if (resultInfo.state) {
                        uploadResult = UPLOAD_SUCCEED;
                        f.delete();
                        f = null;
                    } else {
                        uploadResult = UPLOAD_FAILED;
                    }
                    Message msg = new Message();
                    msg.what = uploadResult;
                    mHandlerUpload.sendMessage(msg);
                } catch (IOException e) {
                    Message msg = new Message();
                    msg.what = UPLOAD_FAILED;
                    mHandlerUpload.sendMessage(msg);
                    return;
                }
            }
        };

        upload.start();
    }

    /**
     * Any exception while building or starting the crop, including having no crop activity, shows
     * the picker-not-found message.
     */
    protected void doCropPhoto(File f) {
        try {
            // 启动gallery去剪辑这个照片
            final Intent intent = getCropImageIntent(Uri.fromFile(f));
            // The crop is written to mCurrentPhotoFile, which the upload sends.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
            startActivityForResult(intent, PHOTO_CROP);
        } catch (Exception e) {
            MessageTools.showToastTextShort(R.string.photo_picker_not_found,
                    this);
        }
    }

    /**
     * Constructs an intent for image cropping.
     */
    public static Intent getCropImageIntent(Uri photoUri) {
        // EXTRA_OUTPUT is the same URI as the input here; doCropPhoto sets it to the photo file.
        // With return-data false, no bitmap comes back in the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The crop accepts any image MIME type as input, while both pickers ask only for
        // image/jpeg.
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 400);// 输出图片大小
        intent.putExtra("outputY", 400);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    /**
     * Updates the name, SIM and remark rows from broadcasts sent by the editor activities; each
     * action carries its new value in an extra named after the field.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bratara.MTSafe.action.editdevicename");
        filter.addAction("com.bratara.MTSafe.action.editdevicesimno");
        filter.addAction("com.bratara.MTSafe.action.editdeviceremark");

        super.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        "com.bratara.MTSafe.action.editdevicename")) {
                    // Each action must carry its extra, or get(...).toString() throws. An empty
                    // SIM number shows the set-SIM tip, as initDeviceIcon does.
                    String devicename = intent.getExtras().get("devicename")
                            .toString();
                    mTxtDeviceName.setText(devicename);
                } else if (intent.getAction().equals(
                        "com.bratara.MTSafe.action.editdevicesimno")) {
                    String simno = intent.getExtras().get("simno").toString();
                    // An empty SIM number again shows the tip text, so the ly_simno click still
                    // starts the editor blank.
                    if (simno.equals("")) {
                        mTxtDeviceSimNo.setText(R.string.tips_set_device_simno);
                    } else {
                        mTxtDeviceSimNo.setText(simno);
                    }
                } else if (intent.getAction().equals(
                        "com.bratara.MTSafe.action.editdeviceremark")) {
                    String remark = intent.getExtras().get("remark").toString();
                    mTxtDeviceRemark.setText(remark);
                }
            }
        }, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered here, in onStart, rather than in onCreate.
        registerReceiver();
    }

    @SuppressLint("NewApi")
    public static String selectImage(Context context, Intent data) {
        Uri selectedImage = data.getData();

        if (selectedImage != null) {
            String uriStr = selectedImage.toString();
            String path = uriStr.substring(10, uriStr.length());
            // Uris from this gallery provider's backup are logged and refused with null.
            if (path.startsWith("com.sec.android.gallery3d")) {
                String backupPicPath = selectedImage.toString();
                Log.e("ERROR",
                        "It's auto backup pic path:" + backupPicPath);
                return null;
            }
        }

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // For a media document the id has the form "type:number"; for example "image:1234" gives
        // id "1234".
        String wholeID = DocumentsContract.getDocumentId(selectedImage);

        // Split at colon, use second item in the array; an id without one is not a media image
        String[] idParts = wholeID.split(":");
        if (idParts.length < 2) {
            return null;
        }
        String id = idParts[1];

        String sel = MediaStore.Images.Media._ID + "=?";

        // Looks up that _ID among external images and asks only for the DATA column, which holds
        // the file path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn,
                sel, new String[]{id}, null);
        int columnIndex = 0;

        // _ID is unique, so only the first row is read; without one the picture is not in the
        // media store. The returned path is the crop's input.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // The column index is looked up by name instead of assuming position 0.
        columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String filePath = cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }

}
