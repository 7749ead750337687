/*
 * Lets the user place one of a device's eight geofences on a map, set its radius, name and
 * enter/exit alerts, and write it to the device as a parameter-write command, or erase it.
 * initAllComponents reads the fence index, device IMEI and stored GeofenceItem from the Intent,
 * picks a starting center, then builds the map fragment; once the map loads, the fence is drawn
 * and a map callback keeps mLat/mLng and the labels in sync with what the user drags. Save and
 * delete both go through commandTools and stash the written parameter string in tempValue. The
 * response callback copies tempValue into the cached device parameters when the device confirms,
 * then closes the screen.
 */
package com.bratara.MTSafe;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.common.EEP2Helper;
import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.EEPContent;
import com.bratara.MTSafe.datastructure.GeofenceItem;
import com.bratara.MTSafe.map.Interface.IMapMonitorController;
import com.bratara.MTSafe.map.MeiMapType;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.util.List;

public class DrawGeofenceActivity extends CommonFragmentActivity {

    public static final String ACTION = "com.bratara.MTSafe.action.drawfence";   //标识

    private SeekBar radiusBar;// 电子围栏半径滑动条
    private TextView seekBarValueTextView; // SeekBar进度值显示
    private ScaleTextView mTxtRadius;// 围栏半径文字提示
    private ScaleTextView mTxtLongitude;// 围栏经度文字提示
    private ScaleTextView mTxtLatitude;// 围栏纬度文字提示
    private CheckBox mCbGeofenceEnter;// 进围栏复选框
    private CheckBox mCbGeofenceExit;// 出围栏复选框
    private DeviceInfo mChooseDeviceInfo;
    private EditText etName;
    private GeofenceItem mGeofenceItem; // 当前选中的围栏对象
    private DefineProgressDialog mDefineProgressDialog; // 指令请求等待框

    // 默认坐标点和围栏大小
    private double mLat = 22.122544;
    private double mLng = 114.558462;
    private int mRadius = 500; // 单位: 米
    /**
     * Only 0 to 7 work: the default-name table and the offset table in the response handler each
     * have eight entries, and the offset is built by appending this single digit to "318".
     */
    private int mIndex = 0; // 当前操作的围栏序号, 从0开始

    /**
     * Used both to look up the cached DeviceInfo and as the target of every command sent from this
     * screen.
     */
    private String mImei = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawgeofence);
        initAllComponents();
    }

    @Override
    public void doAfterChangeMap() {
    }// end func

    @Override
    public void doAfterChangeLanguage() {
    }// end func

    /**
     * 扩展初始化控件操作
     */
    private void initAllComponents() {
        // 初始化页面组件
        etName = (EditText) findViewById(R.id.et_geofence_name);
        mDefineProgressDialog = new DefineProgressDialog(DrawGeofenceActivity.this,
                getResources().getString(R.string.response_sending));
        mCbGeofenceEnter = (CheckBox) findViewById(R.id.command_cb_infence);
        mCbGeofenceExit = (CheckBox) findViewById(R.id.command_cb_outfence);
        // 导航条设置
        initLeftIcon();
        // The caller must pass the fence index and IMEI; a missing index falls back to 0.
        mIndex = getIntent().getIntExtra("geofenceIndex", 0);
        mImei =  getIntent().getStringExtra("selectedImei");
        mChooseDeviceInfo = SafeApplication.getInstance().getDeviceByImei(mImei);
        findViewById(R.id.iv_delete_geo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.showAlertDialog(DrawGeofenceActivity.this, R.string.sure_to_delete_geofence, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete string has the same layout as the save command: "00", the
                        // offset "318"+mIndex, a four-character length "0006", then six bytes of
                        // zeros (twelve hex digits).
                        mDefineProgressDialog.show();
                        //编号都是为 318X,写入全零参数表示删除
                        commandTools.doSingleCommand("00318" + mIndex + "0006000000000000", mImei, "E01");
                        // Cleared so a successful delete leaves an empty value in the cached
                        // parameter for this fence.
                        tempValue = "";
                    }
                });
            }
        });
        // 获取传入的电子围栏实体
        mGeofenceItem = (GeofenceItem) this.getIntent().getBundleExtra("geoInfo").getSerializable("other");
        // The "geoInfo" bundle is required, since mGeofenceItem is read right away here and again
        // in iniFirstPoint. An unnamed fence shows the default name for its index, e.g. index 2
        // shows command_fence_3.
        int res[] = new int[]{R.string.command_fence_1,R.string.command_fence_2,R.string.command_fence_3,R.string.command_fence_4,R.string.command_fence_5,R.string.command_fence_6,
                             R.string.command_fence_7,R.string.command_fence_8};
        if(mGeofenceItem.Name.equals("")){
            etName.setText(res[mIndex]);
        }else{
            etName.setText(mGeofenceItem.Name);
        }

        mTxtRadius = (ScaleTextView) findViewById(R.id.txt_radius);
        mTxtLongitude = (ScaleTextView) findViewById(R.id.txt_longitude);
        mTxtLatitude = (ScaleTextView) findViewById(R.id.txt_latitude);

        CommonLinearLayout ll_nav = (CommonLinearLayout)findViewById(R.id.common_layout);
        ll_nav.setOnFunctionIconClick(new View.OnClickListener(){
            public void onClick(View v) {
                // The controller returns latitude, longitude and radius as strings at indexes 0, 1
                // and 2, so it reflects the fence as last drawn on the map rather than the seek
                // bar alone.
                String[] fenceInfo = getMapMonitorController().getGeofenceInfo();
                GeofenceItem item = new GeofenceItem();
                item.Offset = "318"+mIndex;//通过传入的围栏序号生成地址
                item.Latitude = Double.parseDouble(fenceInfo[0]);
                item.Longitude = Double.parseDouble(fenceInfo[1]);
                item.Radius = Double.parseDouble(fenceInfo[2]);
                item.EnterFence = mCbGeofenceEnter.isChecked();
                item.ExitFence = mCbGeofenceExit.isChecked();
                item.Name = etName.getText().toString();
                // An empty name sends nothing; the user is sent back to the name field with the
                // soft keyboard toggled open.
                if(item.Name.equals("")){//名称不能为空
                    MessageTools.showToastTextShort(R.string.pls_input_fence_name, DrawGeofenceActivity.this.getBaseContext());
                    // 获取输入框焦点,开启键盘
                    etName.requestFocus();
                    InputMethodManager inputManager =
                            (InputMethodManager) etName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                }else {
                    // 转换成EEP2协议写入参数的值
                    String codeParameters = item.getEEP2ParamStrPlus();
                    // The length field is the byte count of the hex parameter string in hex,
                    // padded to four characters. For example, 24 hex characters make 12 bytes,
                    // giving "000c", and for index 2 the command becomes "00" + "3182" + "000c" +
                    // the parameters.
                    String pLen = EEP2Helper.padLeft("0", Integer.toHexString(codeParameters.length()/2), 4);
                    // 显示等待框
                    mDefineProgressDialog.show();
                    // Kept until the response arrives, because the callback has no other way to
                    // learn what was written.
                    tempValue = codeParameters;
                    // 生成指令并发送
                    String fenceCode = "00" + item.Offset + pLen + codeParameters;
                    DrawGeofenceActivity.this.commandTools.doSingleCommand(fenceCode, mImei, "E01");

                    // The passed-in item is updated right after sending, before the device has
                    // confirmed the write.
                    mGeofenceItem.Latitude = Double.valueOf(fenceInfo[0]);
                    mGeofenceItem.Longitude = Double.valueOf(fenceInfo[1]);
                    mGeofenceItem.Radius = Double.valueOf(fenceInfo[2]);
                    mGeofenceItem.EnterFence = mCbGeofenceEnter.isChecked();
                    mGeofenceItem.ExitFence = mCbGeofenceExit.isChecked();
                }
            }
        });

        seekBarValueTextView = (TextView) findViewById(R.id.drawGeo_radius_textView);
        radiusBar = (SeekBar) findViewById(R.id.radius_seekbar);
        //增加半径
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SeekBar clamps setProgress to its own range, so repeated taps stop at the limits
                // instead of going out of range.
                radiusBar.setProgress(radiusBar.getProgress() + 10);
            }
        });
        //减小半径
        findViewById(R.id.btn_reduce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiusBar.setProgress(radiusBar.getProgress() - 10);
            }
        });
        // Shows the layout's starting progress until the map loads and the real radius is applied.
        seekBarValueTextView.setText(String.valueOf(radiusBar.getProgress()));  // 初始时显示进度值
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //点击滑块绘制围栏
                setRadiusValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Must run before initFragment and the map-loaded callback, because both draw at
        // mLat/mLng/mRadius.
        iniFirstPoint(); // 初始化电子围栏默认坐标
        // 这里初始化绘制围栏所有东西
        initFragment(MeiMapType.TYPE_CONTROLLER_DRAWGEO);

        mCbGeofenceEnter.setChecked(mGeofenceItem.EnterFence); // 复选框选中状态
        mCbGeofenceExit.setChecked(mGeofenceItem.ExitFence);

        // 设置地图初始化完成事件，初始化完成后首页坐标点
        setMapListener(new MapFragmentActivity.MapListener() {
            @Override
            public void onAfterLoadedMap() {

                // setProgress fires onProgressChanged when the value changes, so setRadiusValue
                // redraws and relabels as well.
                radiusBar.setProgress(mRadius);
                // 绘制围栏
                drawGeofence(mRadius);

                // 设置绘制围栏后的回调监听
                getMapMonitorController().setAfterDrawGeofence(new IMapMonitorController.CallbackListener() {
                    @Override
                    public void callbackAfterDrawGeo(double _lat, double _lng, int _radius) {
                        mLat = _lat;
                        mLng = _lng;
                        mTxtLatitude.setText(getResources().getString(R.string.latitude) + ":" + FormatTools.decimalFormator(mLat, "###.000000"));
                        mTxtLongitude.setText(getResources().getString(R.string.longitude) + ":" + FormatTools.decimalFormator(mLng, "###.000000"));
                        mTxtRadius.setText(getResources().getString(R.string.radius) + ":" + _radius+getString(R.string.meters));
                    }
                });

                // 在前面设置
                mTxtLatitude.setText(getResources().getString(R.string.latitude) + ":" + mLat);
                // These first labels print the raw doubles; later updates from the callback format
                // them to six decimals.
                mTxtLongitude.setText(getResources().getString(R.string.longitude) + ":" + mLng);
                mTxtRadius.setText(getResources().getString(R.string.radius) + ":" + mRadius+getString(R.string.meters));
            }
        });

        //遮蔽下面区域触摸事件
        findViewById(R.id.ly_top_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch so drags on the bar do not reach the map under
                // it.
                return true;
            }
        });
        findViewById(R.id.ly_bottom_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }// end of initAllComponents

    /**
     * 根据进度值绘制地图围栏
     *
     * @param progress
     */
    private void setRadiusValue(int progress) {
        // If the map controller is not ready yet, slider moves change nothing on screen, not even
        // the text.
        if (getMapMonitorController().isValid()) {
            getMapMonitorController().setDrawGeofence(mLat, mLng, progress);
            String myText = progress + getResources().getString(R.string.meters);
            mTxtRadius.setText(getResources().getString(R.string.radius) + ":" + myText);
            seekBarValueTextView.setText(myText);
        }
    }// end of setRadiusValue

    /**
     * 初始化围栏其实坐标
     */
    private void iniFirstPoint() {
        // A stored, valid fence wins. Otherwise the device's last GPS fix is used with a 500 m
        // radius, and if neither exists the field defaults stay.
        if (mGeofenceItem.IsSet && mGeofenceItem.isValid()) {
            mLat = mGeofenceItem.Latitude;
            mLng = mGeofenceItem.Longitude;
            mRadius = (int) mGeofenceItem.Radius;
        } else if (mChooseDeviceInfo != null && mChooseDeviceInfo.CheckHasLastData()) {
            mLat = mChooseDeviceInfo.LastInfo.GpsInfo.Latitude;
            mLng = mChooseDeviceInfo.LastInfo.GpsInfo.Longitude;
            mRadius = 500;
        }
    }// end of iniFirstPoint

    /**
     * 绘制围栏
     *
     * @param progress
     */
    private void drawGeofence(int progress) {
        IMapMonitorController iMapMonitorController = getMapMonitorController();
        if (iMapMonitorController.isValid()) {
            // The radius is read from the seek bar rather than the argument, so it depends on
            // onAfterLoadedMap having already set the progress.
            iMapMonitorController.setDrawGeofence(mLat, mLng, radiusBar.getProgress());
            String myText = progress + getResources().getString(R.string.meters);
            // 设置进度文字显示
            seekBarValueTextView.setVisibility(View.GONE);
            seekBarValueTextView.setText(myText);
        }
    }// end of drawGeofence


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  { //监听返回键
        // Back only finishes when the parent handles the key, and is reported as consumed. Other
        // keys go on to the system.
        if (super.onKeyDown(keyCode, event)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: // 后退键
                    finish();
                    break;
            }
        }
        // Back is reported as consumed even when the parent did not handle it and the activity
        // stays open.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }// end of onKeyDow


    /**
     * Holds the parameter string of the last save or delete command for the response handler.
     */
    private String tempValue = "";
    public CommandTools commandTools = new CommandTools(new CommandTools.CallBackListener() {

        @Override
        public void returnOfflineDevices(String[] list) {
            // An empty offline list leaves the wait dialog open.
            if (list.length > 0) {
                MessageTools.showResponseOfflineWithBuffer(getBaseContext());
                mDefineProgressDialog.hide();
            }
        }

        @Override
        public void returnResponseResult(final List<CommandStateInfo> data) {
            // An empty response list only closes the dialog, with no message.
            if (data.size() == 0) {
                mDefineProgressDialog.hide();
            } else {
                CommandStateInfo csi = data.get(0);
                // 指令发送成功
                if (csi.Status == 1) {
                    mDefineProgressDialog.hide();
                    MessageTools.showSaveSucceedToast(getBaseContext());

                    DeviceInfo device = SafeApplication.getInstance().getDeviceByImei(mImei);

                    String[] geofenceOffsetArray = new String[]{"3180","3181","3182","3183","3184","3185","3186","3187"};

                    if(device != null) {
                        for (int i = 0; i < device.EEPParams.size(); i++) {
                            EEPContent content =device.EEPParams.get(i);
                            // Only the cached entry whose address matches this fence's offset,
                            // e.g. "3183" for index 3, is overwritten. If the device is missing
                            // from the cache, nothing is updated but the screen still closes.
                            if(content.EEPAddress.equals(geofenceOffsetArray[mIndex])){
                                content.EEPParamValue = tempValue;
                            }
                        }
                    }

                    setResult(RESULT_CANCELED);
                    finish();

                } else if (csi.Status == -100) { //响应失败
                    MessageTools.showToastTextShort(R.string.response_failed, getBaseContext());
                    mDefineProgressDialog.hide();
                } else if (csi.Status == -1000) { //终端离线
                    MessageTools.showToastTextShort(R.string.response_state_offline, getBaseContext());
                    mDefineProgressDialog.hide();
                } else if (csi.Status == -2) {// 响应超时
                    MessageTools.showToastTextShort(R.string.response_state_overtime, getBaseContext());
                    mDefineProgressDialog.hide();
                }
            }
        }

        @Override
        public void noPermissionToSendCommand(String[] imeiList) {
            MessageTools.showToastTextShort(R.string.no_permission, getBaseContext());
            mDefineProgressDialog.hide();
        }

        @Override
        public void noConnectionToNetWork() {
            MessageTools.showToastTextShort(R.string.network_wrong, getBaseContext());
            mDefineProgressDialog.hide();
        }
    });

}// end of class
