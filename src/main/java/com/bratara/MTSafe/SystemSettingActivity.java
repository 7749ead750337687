package com.bratara.MTSafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratara.MTSafe.adapter.SimpleSpinnerAdapter;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.ItemInfo;
import com.bratara.MTSafe.datastructure.SimpleTypeInfo;
import com.bratara.MTSafe.map.MeiMapType;
import com.bratara.MTSafe.service.AlarmInfoService;
import com.bratara.MTSafe.service.ServiceUtils;
import com.bratara.MTSafe.update.UpdateManager;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Settings screen that loads each option from SettingTools preferences, shows it, and writes every
 * change straight back; language and map changes are also broadcast so other screens can react.
 */
public class SystemSettingActivity extends CommonActivity {

    /**
     * Last picked polling interval; on reload the stored "search_interval" preference, default 20,
     * is what counts.
     */
    private int m_interval = 20;
    private CheckBox m_cbReceivedAlarm;
    private CheckBox m_cbReverseAddress;
    private Bundle mBundle;
    private SettingTools m_SettingTool;
    private ScaleTextView tvVersion;
    /**
     * Action broadcast after a language pick has been saved and applied.
     */
    public static final String ACTION_CHANGE_LANGUAGE = "com.bratara.MTSafe.action.CHANGELANGUAGE";
    /**
     * Action broadcast through Utility.sendBroadcast after the map type changes.
     */
    public static final String ACTION_CHANGE_MAP = "com.bratara.MTSafe.action.CHANGEMAP";
    /**
     * Current map choice, reloaded from "map_type" in initAllComponent and compared in the map
     * click handler so a repeat tap on the active map does nothing.
     */
    private int m_mapType = MeiMapType.TYPE_GOOGLE;
    /**
     * Guard for the language spinner: set to true at the end of initAllComponent so the selection
     * event raised by the initial setSelection is swallowed instead of applying the language and
     * rebuilding the screen again.
     */
    private boolean initAllComponent = false;
    private List<ItemInfo> eventList;

    /**
     * Built lazily on first use and reused afterwards; setLanguage sets it to null so its labels
     * are rebuilt in the new language.
     */
    private Dialog selectEventTypeDialog;
    /**
     * Comma-separated event ids with no spaces, matched against ItemInfo ids when the dialog is
     * built; this literal is the default set when nothing is stored.
     */
    private String mySelectedEvents = "1,16,20,40,21,22,112,113,116,117";
    /**
     * Keeps the initial default list so it can be restored while preference "event_type_push_1"
     * still holds its "-100" unset marker.
     */
    private String mySelectedDefaultEvents = mySelectedEvents;

    public interface ChangeLanguageListener{
        void afterChangeLanguage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so setLanguage can rerun onCreate with the same bundle.
        mBundle = savedInstanceState;
        setContentView(R.layout.activity_system_setting);
        initAllComponent();
    }

    /**
     * Resolves a string resource in the current locale, so event labels follow the chosen
     * language.
     */
    private String getEvent(int res){
        return getResources().getString(res);
    }

    /**
     * Builds the whole screen from stored preferences and wires every listener; it runs from
     * onCreate and again from setLanguage after setContentView, so it must look up and rebind all
     * views rather than reuse earlier references.
     */
    private void initAllComponent()
    {
        m_SettingTool = new SettingTools(SystemSettingActivity.this);
        tvVersion = (ScaleTextView)findViewById(R.id.tv_setting_version);
        tvVersion.setText(getString(R.string.version) + ":" + Utility.getSystemVersion(this));
        // Event ids paired with localized labels; this order sets the dialog row order and the
        // order of ids in the saved string, and getEventId maps labels back through this list.
        eventList = new ArrayList<ItemInfo>(){{
            add(new ItemInfo(1,getEvent(R.string.SOS_Button_Pressed_Input1_Active)));
            add(new ItemInfo(16,getEvent(R.string.Low_Battery)));
            add(new ItemInfo(112,getEvent(R.string.GeoFenceInAlarm)));
            add(new ItemInfo(113,getEvent(R.string.GeoFenceOutAlarm)));
            add(new ItemInfo(21,getEvent(R.string.Enter_GPS_Blind_Alarm)));
            add(new ItemInfo(22,getEvent(R.string.Exit_GPS_Blind_Alarm)));
            add(new ItemInfo(116,getEvent(R.string.EnterSleep)));
            add(new ItemInfo(117,getEvent(R.string.ExitSleep)));
            add(new ItemInfo(20,getEvent(R.string.Turn_On_Alarm)));
            add(new ItemInfo(40,getEvent(R.string.Turn_Off_Alarm)));
        }};
        // Kept false while listeners are attached; it only becomes true as the last step below.
        initAllComponent = false;
        m_cbReceivedAlarm = (CheckBox)findViewById(R.id.cb_ReceivedMessage);
        m_cbReverseAddress = (CheckBox)findViewById(R.id.cb_ReverseAddress);
        //导航上的点击事件
		findViewById(R.id.systemsetting_btn_userinfo).setOnClickListener(clickListener);
		findViewById(R.id.systemsetting_btn_update).setOnClickListener(clickListener);
		findViewById(R.id.systemsetting_btn_suggestion).setOnClickListener(clickListener);
		findViewById(R.id.systemsetting_btn_about).setOnClickListener(clickListener);
		findViewById(R.id.systemsetting_btn_terms).setOnClickListener(clickListener);
		findViewById(R.id.systemsetting_btn_help).setOnClickListener(clickListener);
		findViewById(R.id.systemsetting_btn_device_manage).setOnClickListener(clickListener);
		findViewById(R.id.systemsetting_btn_logout).setOnClickListener(clickListener);
		findViewById(R.id.systemsetting_btn_exit).setOnClickListener(clickListener);
        //判断是否有新版本
        int nowVersionCode= Utility.getSystemVersionCode(SystemSettingActivity.this);
        if(SafeApplication.getInstance().mServiceInfo != null) {
            if (nowVersionCode < SafeApplication.getInstance().mServiceInfo.getVersionCode()) {
                findViewById(R.id.txt_system_version).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.txt_system_version).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.txt_system_version).setVisibility(View.GONE);
        }
        
		LinearLayout intervalLayout = (LinearLayout)findViewById(R.id.layout_inverval);
        Spinner languageSpiner = (Spinner)findViewById(R.id.spiner_lanaguage);
        ArrayList<SimpleTypeInfo> datas = new ArrayList<SimpleTypeInfo>();
        // Fallback when "SystemLanguage" has never been stored: index 0 for a zh-CN device locale,
        // otherwise 1, matching the order of datas.
        int defaultLanguageIndex = 0;
        datas.add(new SimpleTypeInfo(0,"简体中文"));
        datas.add(new SimpleTypeInfo(1,"English"));


        if(Utility.getLocaleLanguage().equals("zh-CN")){
            defaultLanguageIndex = 0;
        }else{
            defaultLanguageIndex = 1;
        }

        // The stored index picks both the spinner row and the value passed to setLanguage, so the
        // datas order (0 Chinese, 1 English) must stay in step with setLanguage.
        int languageIndex = m_SettingTool.getIntSharedWithDefault("SystemLanguage",defaultLanguageIndex);
        languageSpiner.setAdapter(new SimpleSpinnerAdapter(datas,getBaseContext()));
        languageSpiner.setSelection(languageIndex);
        //隐藏自带地图
        if(languageIndex == 1)
            findViewById(R.id.ly_map_type).setVisibility(View.GONE);
        else
            findViewById(R.id.ly_map_type).setVisibility(View.VISIBLE);
        languageSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback after setup comes from setSelection above and only resets the
                // flag; a later real pick saves the index, switches the locale and broadcasts
                // ACTION_CHANGE_LANGUAGE.
                if(initAllComponent)
                    initAllComponent = false;
                else {
                    m_SettingTool.setIntShared("SystemLanguage",position);
                    setLanguage(position);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_CHANGE_LANGUAGE);
                    SystemSettingActivity.this.sendBroadcast(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Both switches count as on when never stored.
        boolean receivedMessage = m_SettingTool.getBooleanSharedWithDefault("received_message", true);
        boolean reverseAddress = m_SettingTool.getBooleanSharedWithDefault("reverse_address", true);

        findViewById(R.id.rl_showEmergency_alarm_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEventTypeDialog();
            }
        });

        findViewById(R.id.rl_showbaidu_offline_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SystemSettingActivity.this, BaiduOfflineActivity.class));
            }
        });

        m_cbReceivedAlarm.setChecked(receivedMessage);
        if(receivedMessage)
            findViewById(R.id.rl_showEmergency_alarm_selector).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.rl_showEmergency_alarm_selector).setVisibility(View.GONE);
        m_cbReceivedAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The polling service is always stopped first and started again only when the box
                // is checked; then the event selector row is shown or hidden and the choice is
                // saved.
                ServiceUtils.stopPollingService(SystemSettingActivity.this, AlarmInfoService.class,
                        "com.bratara.MTSafe.action.SEND_ALARM");
                if(isChecked) {
                    ServiceUtils.startPollingService(SystemSettingActivity.this, AlarmInfoService.INTERVAL,
                            AlarmInfoService.class, "com.bratara.MTSafe.action.SEND_ALARM");
                    findViewById(R.id.rl_showEmergency_alarm_selector).setVisibility(View.VISIBLE);
                }else
                    findViewById(R.id.rl_showEmergency_alarm_selector).setVisibility(View.GONE);
                m_SettingTool.setBooleanShared("received_message", isChecked);
            }
        });
        m_cbReverseAddress.setChecked(reverseAddress);
        m_cbReverseAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                m_SettingTool.setBooleanShared("reverse_address", isChecked);
            }
        });
		// Stored as an int but compared as text: each child of the interval layout must be a
		// TextView whose text is exactly the number, so on first run the child reading "20" is
		// highlighted. Selection is shown by background alpha 255, every other child gets alpha 0.
		String intevald = String.valueOf(m_SettingTool.getIntSharedWithDefault("search_interval", 20));
		for(int i = 0; i < intervalLayout.getChildCount(); i ++)
		{
			final TextView textView = (TextView)intervalLayout.getChildAt(i); 
			textView.getBackground().setAlpha(0);
			if(textView.getText().toString().equals(intevald))
				textView.getBackground().setAlpha(255);
			textView.invalidate();
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Clears every child first so exactly one interval looks selected after the
					// tap.
					for(int i = 0; i < intervalLayout.getChildCount(); i ++)
					{	
						intervalLayout.getChildAt(i).getBackground().setAlpha(0);
						intervalLayout.getChildAt(i).invalidate();
					}
					textView.getBackground().setAlpha(255);
					textView.invalidate();
					// Parses the tapped label, so each child text must be a plain integer or
					// Integer.valueOf throws NumberFormatException.
					m_interval = Integer.valueOf(textView.getText().toString());
	    			m_SettingTool.setIntShared("search_interval", m_interval);
				}
			});
		}


        // With no stored value a zh-CN locale defaults to Baidu and any other locale to Google.
        m_mapType = m_SettingTool.getIntSharedWithDefault("map_type",Utility.getLocaleLanguage().equals("zh-CN")? MeiMapType.TYPE_BAIDU: MeiMapType.TYPE_GOOGLE);

        // The offline-map row visibility and the map row background are switched together so the
        // two always match the current type.
        if(m_mapType == MeiMapType.TYPE_BAIDU) {
            findViewById(R.id.rl_showbaidu_offline_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_map_type).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_no_corner_without_bottom));
        }else {
            findViewById(R.id.rl_showbaidu_offline_panel).setVisibility(View.GONE);
            findViewById(R.id.ly_map_type).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_bottom_corner_no_top_line));
        }
        LinearLayout maplLayout = (LinearLayout)findViewById(R.id.layout_maptype);
        for(int i = 0; i < maplLayout.getChildCount(); i ++)
        {
            final TextView textView = (TextView)maplLayout.getChildAt(i);
            textView.getBackground().setAlpha(0);
            // Reads the stored type again, this time with Baidu as fallback, and shows the offline
            // panel when it is Baidu.
            if(MeiMapType.TYPE_BAIDU == m_SettingTool.getIntSharedWithDefault("map_type",MeiMapType.TYPE_BAIDU))
                findViewById(R.id.rl_showbaidu_offline_panel).setVisibility(View.VISIBLE);
            // Child index and type value are tied: a map type of 2 highlights the child at index
            // 1, so children must be laid out in the order of the type constants.
            if(i == m_mapType - 1)
                textView.getBackground().setAlpha(255);
            textView.invalidate();
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    for(int i = 0; i < maplLayout.getChildCount(); i ++)
                    {
                        maplLayout.getChildAt(i).getBackground().setAlpha(0);
                        maplLayout.getChildAt(i).invalidate();
                    }
                    textView.getBackground().setAlpha(255);
                    textView.invalidate();
                    // The tapped map is told apart by its text: any label containing "google" in
                    // any letter case means Google, every other label means Baidu. Tapping the map
                    // already active returns early without saving or broadcasting.
                    if(textView.getText().toString().toLowerCase().indexOf("google") >= 0){
                        if(m_mapType == MeiMapType.TYPE_GOOGLE)
                            return;
                        m_mapType = MeiMapType.TYPE_GOOGLE;
                        findViewById(R.id.rl_showbaidu_offline_panel).setVisibility(View.GONE);
                        findViewById(R.id.ly_map_type).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_bottom_corner_no_top_line));
                    }else{
                        if(MeiMapType.TYPE_BAIDU == m_mapType)
                            return;
                        m_mapType = MeiMapType.TYPE_BAIDU;
                        findViewById(R.id.rl_showbaidu_offline_panel).setVisibility(View.VISIBLE);
                        findViewById(R.id.ly_map_type).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_no_corner_without_bottom));
                    }
                    // Saved before broadcasting ACTION_CHANGE_MAP so receivers that read the
                    // preference see the new type.
                    m_SettingTool.setIntShared("map_type", m_mapType);
                    Utility.sendBroadcast(ACTION_CHANGE_MAP,SystemSettingActivity.this);
                }
            });
        }


        // Set last so the spinner's deferred initial selection event is ignored.
        initAllComponent = true;
    }

    /**
     * One handler for all navigation rows, dispatched on the clicked view id; any other id falls
     * to default and does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.systemsetting_btn_device_manage:
                    startActivity(new Intent(getBaseContext(),DeviceManagerActivity.class));
                    break;
                case R.id.systemsetting_btn_userinfo:
                    startActivity(new Intent(SystemSettingActivity.this,AccountInfoActivity.class));
                    break;
                case R.id.systemsetting_btn_suggestion:
                    startActivity(new Intent(SystemSettingActivity.this,SuggestionActivity.class));
                    break;

                case R.id.systemsetting_btn_update:
                    UpdateManager updateManager = new UpdateManager(SystemSettingActivity.this);
                    // The callback ignores its result, so whatever UpdateManager finds is handled
                    // inside it.
                    updateManager.doUpdate(true, true, new UpdateManager.UpdateCallbackListener() {
                        @Override
                        public void callBack(String arg, boolean isHaveNewVersion) throws JSONException {
                        }
                    });
                    break;
                case R.id.systemsetting_btn_logout:
                    // Auto login is turned off before returning to the login screen.
                    new SettingTools(getBaseContext()).setBooleanShared("auto_login",false);
                    SafeApplication.getInstance().backToLogin(SystemSettingActivity.this);
                    break;
                case R.id.systemsetting_btn_exit:
                    // Exit asks first; only the positive button calls allExit, while cancel just
                    // closes the dialog.
                    AlertDialog.Builder builer=new AlertDialog.Builder(SystemSettingActivity.this);
                    builer.setTitle(getResources().getString(R.string.sure_exit));
                    builer.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SafeApplication.getInstance().allExit();
                        }
                    });
                    builer.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    builer.show();
                    break;
                default:break;
            }
        }
    };


    /**
     * Maps a dialog row label back to its event id by exact text match against eventList, so the
     * Low_Battery label gives 16; a label with no match yields 1.
     */
    private int getEventId(String alarmString){
        for(int i = 0; i < eventList.size(); i ++){
            if(alarmString.equals(eventList.get(i).Name))
                return eventList.get(i).Id;
        }
        return 1;
    }

    /**
     * Index 0 selects simplified Chinese and 1 English; any other value keeps the current locale
     * but still rebuilds. After updating the resource configuration it reruns onCreate and
     * setContentView so every view reloads its strings, drops the cached dialog, then reruns
     * initAllComponent and initLeftIcon.
     */
    public  void setLanguage(int language){
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if(language == 0)
            config.locale = Locale.SIMPLIFIED_CHINESE;
        else if(language == 1)
            config.locale = Locale.ENGLISH;
        resources.updateConfiguration(config, dm);
        super.onCreate(mBundle);
        setContentView(R.layout.activity_system_setting);
        selectEventTypeDialog = null;
        initAllComponent();
        initLeftIcon();
    }


    /**
     * Builds the event dialog once, checking each row whose id appears in the stored list, and
     * then shows it; cancel and confirm only hide it, so rows keep their state between openings.
     */
    private void showEventTypeDialog() {
        if (selectEventTypeDialog == null) {
            selectEventTypeDialog = new Dialog(this, R.style.activity_translucent);
            selectEventTypeDialog.setContentView(R.layout.dialog_select_event_type);
            // "-100" marks an unset preference; an empty stored string still counts as stored and
            // leaves every box unchecked.
            if (!m_SettingTool.getStringSharedWithDefault("event_type_push_1", "-100").equals("-100"))
            {
                mySelectedEvents = m_SettingTool.getStringShared("event_type_push_1");
            }
            else
            {
                mySelectedEvents = mySelectedDefaultEvents;
            }
            CheckBox selecteAllCb = (CheckBox) selectEventTypeDialog.findViewById(R.id.cb_select_all);
            LinearLayout linearLayout = (LinearLayout) selectEventTypeDialog.findViewById(R.id.layout_container);
            String[] eventIndexArr = mySelectedEvents.split(",");

            // Select all sets the checkbox of every row, found at child index 1, to its own new
            // state, so unchecking it clears them all.
            selecteAllCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LinearLayout linearLayout = (LinearLayout) selectEventTypeDialog.findViewById(R.id.layout_container);
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        CheckBox checkBox = (CheckBox) (((LinearLayout) linearLayout.getChildAt(i)).getChildAt(1));
                        checkBox.setChecked(isChecked);
                    }
                }
            });

            // Each row is a horizontal layout with the label at index 0 and its checkbox at index
            // 1; the select-all and confirm handlers depend on that order.
            for (ItemInfo itemInfo : eventList) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout linearLayout1 = new LinearLayout(getBaseContext());
                linearLayout1.setLayoutParams(layoutParams);
                linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout1.setGravity(Gravity.CENTER_VERTICAL);
                ScaleTextView textView = new ScaleTextView(getBaseContext());
                textView.setText(itemInfo.Name);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setTextColor(getResources().getColor(R.color.dkgray));
                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                CheckBox checkBox = new CheckBox(getBaseContext());
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout1.addView(textView);
                linearLayout1.addView(checkBox);
                // Ids are compared as exact strings, so a stored "16" matches but " 16" would not.
                for (int i = 0; i < eventIndexArr.length; i++) {
                    if (String.valueOf(itemInfo.Id).trim().equals(eventIndexArr[i])) {
                        checkBox.setChecked(true);
                        break;
                    }
                }
                linearLayout.addView(linearLayout1);
            }
            selectEventTypeDialog.findViewById(R.id.command_btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel hides without saving: the stored string stays unchanged while the
                    // edited checkboxes keep their state for the next opening.
                    selectEventTypeDialog.hide();
                }
            });

            selectEventTypeDialog.findViewById(R.id.command_btn_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Joins the ids of checked rows in row order with commas, so checking the SOS
                    // and Low_Battery rows gives "1,16"; with nothing checked the empty string is
                    // saved.
                    String eventString = "";
                    LinearLayout linearLayout = (LinearLayout) selectEventTypeDialog.findViewById(R.id.layout_container);
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        LinearLayout mlinearLayout = (LinearLayout) linearLayout.getChildAt(i);
                        CheckBox checkBox = (CheckBox) mlinearLayout.getChildAt(1);
                        TextView textView = (TextView) mlinearLayout.getChildAt(0);
                        if (checkBox.isChecked()) {
                            if (eventString.equals(""))
                                eventString = String.valueOf(getEventId(textView.getText().toString()));
                            else
                                eventString = eventString + "," + getEventId(textView.getText().toString());
                        }
                    }
                    mySelectedEvents = eventString;
                    m_SettingTool.setStringShared("event_type_push_1", mySelectedEvents);
                    selectEventTypeDialog.hide();
                }
            });
        }
        selectEventTypeDialog.show();
    }
}
