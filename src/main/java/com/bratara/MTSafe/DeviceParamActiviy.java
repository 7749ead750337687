/*
 * Shows the cached parameters of the device whose IMEI is saved under "choose_imei", and lets the
 * user change them. initAllComponents finds the views, loads the IMEI and its DeviceInfo, then
 * calls initEEPValue. initEEPValue fills in the upload interval, three numbers with their names,
 * and eight geofence rows from the device's EEPParams. Rows open EepParamsSettingActiviy or
 * DrawGeofenceActivity with REQUEST_CODE, and a return with result code 0 runs initEEPValue again.
 * The work mode switch sends "A19" through commandTools, whose callback updates the cached value
 * at address 3016 or turns the switch back.
 */
package com.bratara.MTSafe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.common.EEP2Helper;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.GeofenceItem;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.ScaleTextView;
import com.bratara.MTSafe.widgets.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceParamActiviy extends CommonActivity {

	private SwitchButton sbWorkMode;	//工作模式
	private ScaleTextView tvInterval;	//上传间隔
	private ScaleTextView tvAuthNumber1;
	private ScaleTextView tvAuthNumber2;
	private ScaleTextView tvAuthNumber3;
	private final int ROTATE_ANIM_DURATION = 180;	//旋转时间动画
	private SettingTools mSettingTools;
	private String mImei = "";		//选中设备的IMEI号
	private DeviceInfo mChooseDeviceInfo;
	private DefineProgressDialog defineProgressDialog;
	private boolean mRevertingWorkMode;	// set while a failed command's switch is set back
	/**
	 * Filled by initEEPValue with one entry per number slot (0 to 2), then read by the click
	 * listener when the editor is opened.
	 */
	private String[] mAuthNumberArray = new String[3];
	/**
	 * Maps a geofence row index to the item parsed for it. An index whose parse threw has no
	 * entry, so a lookup for it gets null.
	 */
	private Map<Integer, GeofenceItem> mGeofenceList = new HashMap<Integer, GeofenceItem>();

	private ImageView mImageRightGeo;
	/* 向上旋转 */
	private Animation mRotateUpAnim;
	/* 向下旋转 */
	private Animation mRotateDownAnim;
	private final int REQUEST_CODE = 800101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_param);
		initAllComponents();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 0 with this activity's request code reloads the screen from the cached
		// device parameters.
		if(resultCode == 0 && requestCode == REQUEST_CODE){
			initEEPValue();
		}
	}
	
	private void initEEPValue() {
		int gprsIntervalValue = EEP2Helper.hexToInt(getEEPParamHexString("2804"));
		String[] geofenceOffsetArray = new String[]{"3180", "3181", "3182", "3183", "3184", "3185", "3186", "3187"};
		String[] authNumberOffsetArray = new String[] {"7001", "7002", "7003"};
		try{
			// Names are stored per IMEI as one comma-joined string. The literal "null" marks an
			// unnamed slot, and the default gives three unnamed slots. An empty name keeps its slot.
			String authNames=mSettingTools.getStringSharedWithDefault("AUTH_NAME"+this.mImei, "null,null,null" );
			String[] names=authNames.split(",", -1);
			for(int i=0;i<authNumberOffsetArray.length;i++){
				// An address missing from the cache reads as "", so the slot is then shown as not
				// set.
				String authNumber = EEP2Helper.hex2Unicode(getEEPParamHexString(authNumberOffsetArray[i])).trim();
				// Defaults to the first row's ids; the if chain below picks the row that matches
				// slot i.
				int numberResId=R.id.tv_auth_number_1;
				int nameResId=R.id.tv_auth_numbername_1;
				if(i==0){
					numberResId=R.id.tv_auth_number_1;
					nameResId=R.id.tv_auth_numbername_1;
				}else if(i==1){
					numberResId=R.id.tv_auth_number_2;
					nameResId=R.id.tv_auth_numbername_2;
				}else if(i==2){
					numberResId=R.id.tv_auth_number_3;
					nameResId=R.id.tv_auth_numbername_3;
				}
				// Names and numbers are only written to the views when the stored string splits
				// into exactly three parts. For example, "A,,null" shows "A", keeps the second
				// name as an empty string and leaves the third label alone, while "A,B" changes no
				// view.
				if(names.length==3){
					if(!names[i].equals("null"))
					{
						((ScaleTextView)findViewById(nameResId)).setText(names[i]);
					}
					
					if(!authNumber.trim().equals("")){
						((ScaleTextView)findViewById(numberResId)).setText(authNumber);
					}else{
						((ScaleTextView)findViewById(numberResId)).setText(R.string.no_set);
					}
				}
				// Stored even when the views were skipped, so the editor still gets the slot's
				// number.
				mAuthNumberArray[i] = authNumber;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The stored value counts tens of seconds: if hexToInt returns 6, the text is "60"
		// followed by the seconds unit.
		tvInterval.setText(String.valueOf(gprsIntervalValue * 10) + getResources().getString(R.string.unit_second));
		int[] nameRes={R.string.command_fence_1,R.string.command_fence_2,R.string.command_fence_3,R.string.command_fence_4,R.string.command_fence_5,R.string.command_fence_6,R.string.command_fence_7,R.string.command_fence_8};
		// Child row i uses geofenceOffsetArray[i] and nameRes[i], so the rows must be in the same
		// order as the eight slots.
		for(int i=0;i<((LinearLayout)findViewById(R.id.ly_all_geofence)).getChildCount();i++){
			((LinearLayout)findViewById(R.id.ly_all_geofence)).getChildAt(i).setOnClickListener(getGeofenceClickListener(i));
			// In each row, child 0 holds the name and child 1 holds the status text.
			LinearLayout linearLayout=(LinearLayout)((LinearLayout)findViewById(R.id.ly_all_geofence)).getChildAt(i);
			String geoHex = getEEPParamHexString(geofenceOffsetArray[i]);
			try {
				// If parsing throws, the row keeps the click listener set above but gets no map
				// entry and no text update.
				GeofenceItem geofenceItem=EEP2Helper.hexStringToPolygonGeofence(geoHex);
				mGeofenceList.put(i, geofenceItem);
				ScaleTextView scaleTextView=(ScaleTextView)linearLayout.getChildAt(1);
				ScaleTextView scaleTextViewName=(ScaleTextView)linearLayout.getChildAt(0);
				// Starts as "not set" and is replaced only when the parsed item reports IsSet. An
				// unset slot shows its default name from nameRes.
				scaleTextView.setText(R.string.no_set);
				if(geofenceItem.IsSet)
				{
					scaleTextView.setText(R.string.check_look);
					scaleTextViewName.setText(geofenceItem.Name);
				}
				else
					scaleTextViewName.setText(nameRes[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**获取参数对应的HexString值 */
	private String getEEPParamHexString(String offsetIndex) {
		// Scans the cached parameters and returns the value of the first entry with this address.
		// It returns "" when no device was found or the address is absent.
		String result = "";
		if(mChooseDeviceInfo != null) {
			int len = mChooseDeviceInfo.EEPParams.size();
			for(int i=0; i<len; i++) {
				if(mChooseDeviceInfo.EEPParams.get(i).EEPAddress.equals(offsetIndex)) {
					result = mChooseDeviceInfo.EEPParams.get(i).EEPParamValue;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the value at address 3016 the same way as getEEPParamHexString.
	 */
	private String getWorkModeValue() {
		String result = "";
		if(mChooseDeviceInfo != null) {
			int len = mChooseDeviceInfo.EEPParams.size();
			for(int i=0; i<len; i++) {
				if(mChooseDeviceInfo.EEPParams.get(i).EEPAddress.equals("3016")) {
					result = mChooseDeviceInfo.EEPParams.get(i).EEPParamValue;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Writes every entry at address 3016, not just the first. It does nothing when there is no
	 * device or no such entry.
	 */
	private void setWorkModeValue(String result) {
		if(mChooseDeviceInfo != null) {
			int len = mChooseDeviceInfo.EEPParams.size();
			for(int i=0; i<len; i++) {
				if(mChooseDeviceInfo.EEPParams.get(i).EEPAddress.equals("3016")) {
					mChooseDeviceInfo.EEPParams.get(i).EEPParamValue = result;
				}
			}
		}
	}
	
	/** Sets the work mode switch back after a command that failed or was not sent; this sends nothing. */
	private void setWorkModeBack() {
		// The flag is set only around this setChecked, so the switch listener ignores the change
		// it causes.
		mRevertingWorkMode = true;
		sbWorkMode.setChecked(!sbWorkMode.isChecked());
		mRevertingWorkMode = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/** 参数项点击事件 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The IMEI is read from settings on each click rather than taken from mImei.
			String imei = mSettingTools.getStringSharedWithDefault(
					"choose_imei", "");
			Intent intent = new Intent(DeviceParamActiviy.this, EepParamsSettingActiviy.class);
			
			intent.putExtra("chooseImei", imei);
			if (v.getId() == R.id.ly_interval) {//修改GPRS上传间隔
				intent.putExtra("value", String.valueOf(EEP2Helper.hexToInt(getEEPParamHexString("2804"))));
				intent.putExtra("code", "A12");
			} else if(v.getId() == R.id.layout_fence){
				// The fence row only returns, so tapping it opens nothing.
				return;
			} else if (v.getId() == R.id.ll_auth_number1
					|| v.getId() == R.id.ll_auth_number2
					|| v.getId() == R.id.ll_auth_number3) {
				// Replaces the intent built above, which drops its extras; that is why
				// "chooseImei" is added again after this branch.
				intent = new Intent(DeviceParamActiviy.this, EepParamsSettingActiviy.class);
				// The tag is the slot index 0 to 2 set in initAllComponents.
				int index = Integer.parseInt(v.getTag().toString());
				intent.putExtra("value",  mAuthNumberArray[index]);
				intent.putExtra("authPhoneIndex",  index);
				// Sends all three numbers with the edited slot blanked. For index 1 the list is
				// [number0, "", number2].
				ArrayList<String> authNumbers = new ArrayList<String>();
				for(int i=0; i<3; i++) {
					if(index == i) {
						authNumbers.add("");
					} else {
						authNumbers.add(mAuthNumberArray[i]);
					}
				}
				intent.putStringArrayListExtra("otherAuthNo",  authNumbers);
				intent.putExtra("code", "A71");
			}
			intent.putExtra("chooseImei", imei);
			DeviceParamActiviy.this.startActivityForResult(intent, REQUEST_CODE);
		}
	};
	
	private View.OnClickListener getGeofenceClickListener(final int index) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceParamActiviy.this, DrawGeofenceActivity.class);
			    intent.putExtra("geofenceIndex", index);
		        intent.putExtra("selectedImei", mImei);
		        Bundle bundle = new Bundle();
				// The parsed item goes inside a Bundle under "other", which is sent as "geoInfo".
				// It is null if that slot failed to parse.
				bundle.putSerializable("other", getGeofenceParamByIndex(index));
				intent.putExtra("geoInfo", bundle);
		        DeviceParamActiviy.this.startActivityForResult(intent, REQUEST_CODE);
				return;
			}
		};
	}
	
	private GeofenceItem getGeofenceParamByIndex(int index) {
		return mGeofenceList.get(index);
	}
	
	private CommandTools commandTools = new CommandTools(new CommandTools.CallBackListener() {
		
		@Override
		public void returnResponseResult(List<CommandStateInfo> result) {
			// 1成功，-100失败，-1000离线，-2超时
			if(result.size() == 0) {
				return;
			}
			CommandStateInfo commandStatus = result.get(0);
			// A19 success copies the switch state into the cached device parameters. On any
			// failure status the switch is flipped back to its previous state, sending nothing.
			if(commandStatus.Status == 1) {
				if(commandStatus.ResponseCommand.equals("A19")) {
					setWorkModeValue(sbWorkMode.isChecked() ? "01" : "00");
				}
				// Any successful command hides the dialog and shows the saved toast; only "A19"
				// also changes the cache.
				defineProgressDialog.hide();
				MessageTools.showSaveSucceedToast(getBaseContext());
			} else if (commandStatus.Status == -100) {
				MessageTools.showToastTextShort(R.string.response_failed, getBaseContext());
				defineProgressDialog.hide();
				if(commandStatus.ResponseCommand.equals("A19")) {
					setWorkModeBack();
				}
			} else if(commandStatus.Status == -1000) {
				MessageTools.showToastTextShort(R.string.response_state_offline, getBaseContext());
				defineProgressDialog.hide();
				if(commandStatus.ResponseCommand.equals("A19")) {
					setWorkModeBack();
				}
			} else if(commandStatus.Status == -2) {
				MessageTools.showToastTextShort(R.string.response_state_overtime, getBaseContext());
				defineProgressDialog.hide();
				if(commandStatus.ResponseCommand.equals("A19")) {
					setWorkModeBack();
				}
			}
		}
		
		@Override
		public void returnOfflineDevices(String[] OfflineDevices) {
			// An offline report hides the dialog but leaves the switch as it is.
			if(OfflineDevices.length > 0) {
				MessageTools.showResponseOfflineWithBuffer(getBaseContext());
				defineProgressDialog.hide();
			}
		}
		
		// Only the work mode switch sends from here: the command is not sent, so the switch goes
		// back as on a failed reply.
		@Override
		public void noPermissionToSendCommand(String[] invalidIMEIList) {
			MessageTools.showToastTextShort(R.string.no_permission, getBaseContext());
			defineProgressDialog.hide();
			setWorkModeBack();
		}
		
		@Override
		public void noConnectionToNetWork() {
			MessageTools.showToastTextShort(R.string.network_wrong, getBaseContext());
			defineProgressDialog.hide();
			setWorkModeBack();
		}
	});
	
	private void initAllComponents() {
		tvInterval = (ScaleTextView) findViewById(R.id.txt_interval);
		// Built once here and shown by the switch listener before each send.
		defineProgressDialog = new DefineProgressDialog(this, getResources().getString(R.string.response_sending));
		//初始化开关按钮
		sbWorkMode = (SwitchButton) findViewById(R.id.sb_work_mode);
		mImageRightGeo = (ImageView) findViewById(R.id.img_geo_right);
		
		
		// 声明需要的动画
		mRotateUpAnim = new RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);
		
		mSettingTools = new SettingTools(this);
		// mImei and mChooseDeviceInfo must be loaded before the switch state and initEEPValue read
		// the cache.
		mImei = mSettingTools.getStringSharedWithDefault("choose_imei", "");
		mChooseDeviceInfo = SafeApplication.getInstance().getDeviceByImei(mImei);
		
		// The switch is set before its listener is attached, so this first state sends no command.
		sbWorkMode.setChecked(getWorkModeValue().equals("01"));
		
		sbWorkMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A switch set back after a failure sends nothing.
				if (mRevertingWorkMode)
					return;
				defineProgressDialog.show();
				// The command sends "1" or "0", while the stored value at address 3016 uses "01"
				// and "00". It goes to the chosen IMEI, as the parameter editors' commands do.
				commandTools.doSingleCommand(isChecked ? "1" : "0", mImei, "A19");
			}
		});

		findViewById(R.id.ly_interval).setOnClickListener(mClickListener);
		findViewById(R.id.layout_fence).setOnClickListener(mClickListener);

		tvAuthNumber1 = (ScaleTextView) findViewById(R.id.tv_auth_number_1);
		tvAuthNumber2 = (ScaleTextView) findViewById(R.id.tv_auth_number_2);
		tvAuthNumber3 = (ScaleTextView) findViewById(R.id.tv_auth_number_3);

		findViewById(R.id.ll_auth_number1).setOnClickListener(mClickListener);
		// The tags give each row the index the click listener reads back.
		findViewById(R.id.ll_auth_number1).setTag(0);
		findViewById(R.id.ll_auth_number2).setOnClickListener(mClickListener);
		findViewById(R.id.ll_auth_number2).setTag(1);
		findViewById(R.id.ll_auth_number3).setOnClickListener(mClickListener);
		findViewById(R.id.ll_auth_number3).setTag(2);
		// Runs last, once every view, listener and the device record are in place.
		initEEPValue();
	}
}
