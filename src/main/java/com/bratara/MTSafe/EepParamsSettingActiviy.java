/*
 * Provides a screen for editing one device setting, chosen by the "code" intent extra: "A12" for
 * an interval number, or "A71" for one of three authorized phone numbers plus a display name.
 * onCreate fills the fields from intent extras and the names saved under "AUTH_NAME"+IMEI. Tapping
 * the title bar's function icon builds the command string, checks the typed text, shows a progress
 * dialog and sends the command through CommandTools. On status 1 the callback patches the cached
 * EEPContent of the device held by SafeApplication, saves the A71 names, returns result 0 and
 * closes. mCommandCode, authNumberIndex and authNameArr are shared between the click path and the
 * callback.
 */
package com.bratara.MTSafe;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.common.EEP2Helper;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.EEPContent;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备的eep参数修改显示输入界面
 */
public class EepParamsSettingActiviy extends CommonActivity {
	private LabelEditText mParamEditText; // 主要参数设置
	private LabelEditText mNameEditText;
	private CommonLinearLayout commonLinearLayout;
	private String mImei; // 设备IMEI
	private String mCommandCode=""; // 指令代码

	private DefineProgressDialog mDefineProgressDialog;

	/**
	 * Starts at -1 and is set from the "authPhoneIndex" extra (default 0) before any A71 command
	 * is sent. It picks both the name slot and the EEP address.
	 */
	private int authNumberIndex = -1;
	/**
	 * Three name slots in which the literal "null" marks an unset slot. initAllComponent replaces
	 * the array with the stored names when any exist.
	 */
	private String [] authNameArr = new String[]{"null","null","null"};
	private SettingTools mSettingTools;
	private ScaleTextView tvHint;
	private CommandTools mCommandTools = new CommandTools(
			new CommandTools.CallBackListener() {
				@Override
				public void returnResponseResult(List<CommandStateInfo> list) { 
					// Only the first state is read. An empty list leaves the progress dialog
					// showing.
					if (list.size() != 0) {
						CommandStateInfo comd = list.get(0);
						if (comd.Status == 1) {
							mDefineProgressDialog.hide();
							MessageTools
									.showSaveSucceedToast(getBaseContext());
							
							// 保存成功，同步更改本地保存的EEPContent值
							DeviceInfo chooseDevice = SafeApplication.getInstance().getDeviceByImei(mImei);
							// eepAddress selects which cached parameter to patch, and type selects
							// the encoding: 0 for numeric little-endian, 1 for hex of the typed
							// text.
							String eepAddress = "";
							int type = 0 ;
							if(mCommandCode.equals("A12")){
								eepAddress = "2804";
								type = 0;
							}else if(mCommandCode.equals("A71")){
								// Slots 0, 1 and 2 map to addresses 7001, 7002 and 7003.
								if(authNumberIndex == 0){
									eepAddress = "7001";
								}else if(authNumberIndex == 1){
									eepAddress = "7002";
								}else if(authNumberIndex == 2){
									eepAddress = "7003";
								}
								// authNumberIndex was set by getCommandParams when the command was
								// sent, so the name goes into the same slot as the number.
								authNameArr[authNumberIndex] = mNameEditText.getContentText();
								String newNames = null;
								for(String name:authNameArr){
									if(newNames == null) {
										// Names are stored as one comma-joined string. Unset slots
										// keep the literal "null" and an emptied name stays an
										// empty entry, so initLabelAndValue still finds three.
										newNames = name;
									}else{
										newNames = newNames+","+name;
									}
								}
								mSettingTools.setStringShared("AUTH_NAME"+mImei,newNames);
								type = 1;
							}
							
							if (chooseDevice != null) {
								// Every entry with a matching address is overwritten, not only the
								// first one.
								for(int i=0; i<chooseDevice.EEPParams.size(); i++) {
									EEPContent eepContent = chooseDevice.EEPParams
											.get(i);
									if (eepContent.EEPAddress
											.equals(eepAddress)) {
										if(type == 1){
											String hexValue = EEP2Helper.toHexString(mParamEditText.getContentText());
											// The width passed is EEPDefinedLength*2 because each
											// byte takes two hex digits. A 2-byte field gets width
											// 4.
											hexValue = EEP2Helper.padLeft("0",hexValue, eepContent.EEPDefinedLength *2);
											eepContent.EEPParamValue = hexValue;
										}else if(type == 0){
											// The interval is parsed as a decimal integer and
											// turned into hex, so "30" becomes "1e" before padding
											// and byte reordering.
											String hexValue = Integer.toHexString(Integer.valueOf(mParamEditText.getContentText()));
											String newValue = EEP2Helper.toLittleEndianHex(  EEP2Helper.padLeft("0",hexValue, eepContent.EEPDefinedLength *2));
											eepContent.EEPParamValue = newValue;
										}
									}
								}
							}
							Intent intent = new Intent(); 
							setResult(0, intent);  
							finish();
							
						} else if (comd.Status == -100) {
							MessageTools.showToastTextShort(
									R.string.response_failed, getBaseContext());
							mDefineProgressDialog.hide();
						} else if (comd.Status == -1000) {
							MessageTools.showToastTextShort(
									R.string.response_state_offline, getBaseContext());
							mDefineProgressDialog.hide();
						} else if (comd.Status == -2) {
							MessageTools.showToastTextShort(
									R.string.response_state_overtime,
									getBaseContext());
							mDefineProgressDialog.hide();
						}
					}
				}
 
				@Override
				public void returnOfflineDevices(String[] offline) {
					// An empty offline list is ignored.
					if (offline.length > 0) {
						MessageTools.showResponseOfflineWithBuffer(getBaseContext());
						mDefineProgressDialog.hide();
					}
				}

				@Override
				public void noPermissionToSendCommand(String[] device) {
					MessageTools.showToastTextShort(R.string.no_permission,
							EepParamsSettingActiviy.this);
					mDefineProgressDialog.hide();
				}

				@Override
				public void noConnectionToNetWork() {
					MessageTools.showToastTextShort(R.string.network_wrong,
							EepParamsSettingActiviy.this);
					mDefineProgressDialog.hide();
				}
			});
		
	private String confirmValue = "";   
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eep_setting);
		initAllComponent();
		
	}

	/** 获取设置的参数值，参数值以字符串返回*/
	private String getCommandParams(){
		// Returns "" for any code other than A71 and A12. For A12 the typed value gets ",0"
		// appended, so "30" becomes "30,0".
		String par = "";
		String value = mParamEditText.getContentText();
		if(mCommandCode.equals("A71")){
			authNumberIndex = getIntent()
					.getIntExtra("authPhoneIndex", 0);
			ArrayList<String> phones = getIntent()
					.getStringArrayListExtra("otherAuthNo");
			// The three placeholders are filled left to right in index order, and the typed value
			// takes the slot at authNumberIndex. With phones ["111","222","333"], index 1 and
			// value "555", the result is "111,555,333".
			String v = "%s,%s,%s";
			for(int i=0;i<phones.size();i++){
				if(i==authNumberIndex) {
					v =v.replaceFirst("%s", value);
				}else{
					v =v.replaceFirst("%s", phones.get(i));
				}
			}
			par = v;
		}else if(mCommandCode.equals("A12")){
			par = value+",0"; 
		}
		confirmValue = par;
		return par;
	}
	/**
	 * initial Edittext label and content
	 * @param value
	 */
	private void initLabelAndValue(String value){ 
		// Only the layout title is set here; the edit fields must already be looked up before this
		// method runs.
		commonLinearLayout = (CommonLinearLayout) findViewById(R.id.common_layout);
		mParamEditText.setContentText(value.trim());
		String [] defaultAuthNames = new String[]{getString(R.string.auth_number_1),getString(R.string.auth_number_2),getString(R.string.auth_number_3)};
		String label = "";
		String hint = "";
		if(mCommandCode.equals("A71")){
			authNumberIndex = getIntent()
					.getIntExtra("authPhoneIndex", 0); 
			hint = getString(R.string.tips_set_device_auth_no);
			mParamEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			label = getString(R.string.auth_number);
			mNameEditText.setVisibility(View.VISIBLE);
			String names = mSettingTools.getStringSharedWithDefault("AUTH_NAME"+mImei, "");
			// The limit -1 keeps trailing empty strings, so "a,b," still gives three entries.
			String [] nameArray = names.split(",", -1);
			// The stored name is used only when exactly three names are saved and the slot is not
			// "null". Otherwise the slot's default resource label is shown.
			if(nameArray.length ==3 ){
				if(!nameArray[authNumberIndex].equals("null")) {
					mNameEditText.setContentText(nameArray[authNumberIndex]);
				}else{
					mNameEditText.setContentText(defaultAuthNames[authNumberIndex]);
				}
			}else {
				mNameEditText.setContentText(defaultAuthNames[authNumberIndex].trim());
			}
			mParamEditText.setHint(hint);
			commonLinearLayout.setTitle(getString(R.string.auth_number)); 
		}else if(mCommandCode.equals("A12")){
			label = getString(R.string.setting_interval);
			hint = getString(R.string.tips_set_device_upload_interval);
			commonLinearLayout.setTitle(getString(R.string.setting_interval));
			// The hint text is still set below for A12, but the hint line is hidden.
			tvHint.setVisibility(View.GONE);
			mParamEditText.setUnit(getString(R.string.ten_seconds));
			mParamEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		// For codes other than A71 and A12, the hint and label are set to empty strings.
		tvHint.setText(hint);
		mParamEditText.setLabel(label);
	}
	/**
	 * 当输入的值不合法时，不弹出Progressdialog
	 */ 
	private boolean initVaildValue(String value){
		boolean result=false;
		if(mCommandCode.equals("A71")){
			// && binds tighter than ||, so the rule reads as "6 to 15 characters, or empty". An
			// empty number is therefore allowed to be sent.
			if(value.length() >=6 && value.length()<=15  ||value.length() ==0){
				result = true;
			}else {
				MessageTools.showToastTextShort(getString(R.string.invalid_value_tips),this);
			}
		}else if(mCommandCode.equals("A12")){
			double number;
			try {
				// Double.valueOf accepts any number it can parse, and only the upper limit 65535,
				// the largest unsigned 16-bit value, is checked below.
				number = Double.valueOf(value);
			} catch (NumberFormatException e) {
				// 空值或非数字输入
				MessageTools.showToastTextShort(getString(R.string.invalid_value_tips),this);
				return false;
			}
			if(number<=65535){
				result = true;
			}else {
				MessageTools.showToastTextShort(getString(R.string.max_value_tips)+"65535",this);
			}
		}
		return result;
	}
	/**
	 * The order matters: mSettingTools, tvHint, mImei and mCommandCode must be set before
	 * initLabelAndValue reads them. The progress dialog is created last and is used only from
	 * clicks and callbacks that happen after onCreate.
	 */
	private void initAllComponent(){
		initLeftIcon();
		mSettingTools = new SettingTools(this);
		tvHint = (ScaleTextView)findViewById(R.id.tv_hint);
		mImei = getIntent().getStringExtra("chooseImei");   
		// When nothing is stored, the default "" leaves authNameArr at its placeholders.
		String authNames = mSettingTools.getStringSharedWithDefault("AUTH_NAME"+mImei, "");
		// With nothing stored, the three "null" placeholders stay in place. An empty last name
		// keeps its entry.
		if(!authNames.equals("")){
			authNameArr = authNames.split(",", -1);
		}
		mCommandCode = getIntent().getStringExtra("code");
		String value = getIntent().getStringExtra("value");
		((CommonLinearLayout)findViewById(R.id.common_layout)).setOnFunctionIconClick
		                                             (new View.OnClickListener() {
			public void onClick(View v) {
				
				// getCommandParams runs before validation because it also sets authNumberIndex and
				// confirmValue. Validation checks the raw field text, not the built command
				// string.
				String value = getCommandParams(); // 返回的是字符串
				// The validation result decides whether the dialog appears at all, so rejected
				// input never starts a command.
				if(initVaildValue(mParamEditText.getContentText())){
					mDefineProgressDialog.show();
					mCommandTools.doSingleCommand(value, mImei,
						 mCommandCode);
					
				}
			}
			
		});
		
		// 取参数值和label ， 显示到界面上
		mParamEditText = (LabelEditText) findViewById(R.id.et_eep_par);
		mNameEditText = (LabelEditText) findViewById(R.id.et_eep_name);
		// The name field is hidden by default, and initLabelAndValue shows it only for A71.
		mNameEditText.setVisibility(View.GONE);

		// 显示上面两个参数
		initLabelAndValue(value);
		
		//下发指令前弹出正在下发进度框
		mDefineProgressDialog = new DefineProgressDialog(this,
				getResources().getString(R.string.response_sending));
	}
}
