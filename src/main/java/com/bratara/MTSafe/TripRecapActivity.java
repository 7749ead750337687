/*
 * Shows a device's recorded track for a chosen time span and replays it on a map, with play/pause
 * and speed controls. onCreate builds the layout through initFirst, requests the history-recap map
 * fragment, and waits for the map-loaded callback to fetch the recap controller and, one second
 * later, load the range given by DateTools.getNowFrom and getNowTo. loadHistory disables the
 * playback buttons, asks the history service for the selected device's points, parses them with
 * Gson and hands them to the controller, whose per-step callback updates the GPS time label.
 * m_isPlay and the play button's icon are kept in step by switchPlayHistory, loadHistory and the
 * finished-play callback, while the time panel supplies custom ranges.
 */
package com.bratara.MTSafe;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceHistory;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;
import com.bratara.MTSafe.map.Interface.IMapHistoryRecapController;
import com.bratara.MTSafe.map.MeiMapType;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.DateSelectorTextView;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class TripRecapActivity extends CommonFragmentActivity {
    private DateSelectorTextView fromDateTV;
    private DateSelectorTextView toDateTV;
    private DateSelectorTextView fromTimeTV;
    private DateSelectorTextView toTimeTV;
    private DefineProgressDialog m_progressDialog;
    /**
     * Read from the "choose_imei" preference and forced back to "" when the current user has no
     * device; loadHistory returns early while it is "".
     */
    private String m_selectedImei = "";
    /**
     * Null until the map-loaded callback assigns it, which is why loadHistory checks it; the speed
     * and play buttons call getMapHistoryRecapController() directly instead.
     */
    private IMapHistoryRecapController recapController;
    private RestfulWCFServiceHistory m_historyService = new RestfulWCFServiceHistory();
    private ScaleTextView m_gpsTimeText;
    /**
     * True means playback is running and the pause icon is shown; the play button passes this
     * value to switchPlayHistory, so each click flips it.
     */
    private boolean m_isPlay = true;
    private ImageView m_ivPlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initFirst calls super.onCreate and inflates the layout, so it must run before any
        // findViewById.
        initFirst(savedInstanceState);
        initFragment(MeiMapType.TYPE_CONTROLLER_HISTORYRECAP);

        // After a language change the whole layout is rebuilt and every view reference and
        // listener is rebound by rerunning initFirst.
        changeListener=new MapFragmentListener() {
            @Override
            public void afterChangeLanguage() {
                initFirst(savedInstanceState);
            }

            @Override
            public void afterChangeMap() {

            }
        };

        // recapController is assigned only once the map has loaded, and loadHistory does nothing
        // without it. So the first load must start from this callback and not from onCreate.
        setMapListener(new MapFragmentActivity.MapListener() {
            @Override public void onAfterLoadedMap() {
                recapController=getMapHistoryRecapController();
                // The no-argument Handler posts to the looper of the thread that runs this
                // callback; the first load waits 1000 ms.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Date nowFrom = DateTools.getNowFrom();
                        Date nowTo = DateTools.getNowTo();
                        loadHistory(nowFrom, nowTo);
                    }
                },1000);

            }
        });


    }

    @Override
    public void onPause() {
        // Passing true always takes the pause branch, so leaving the screen pauses playback and
        // shows the play icon whatever the current state.
        switchPlayHistory(true);
        super.onPause();
    }

    /**
     * super.onCreate is called here rather than in onCreate so the language-change callback can
     * redo the full setup through this one method.
     */
    private void initFirst(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_recap);
        initAllComponents();
    }


    private void initAllComponents() {
        initLeftIcon();
        CommonLinearLayout common = (CommonLinearLayout) findViewById(R.id.common_layout);
        common.setOnFunctionIconClick(new View.OnClickListener() {

            @Override public void onClick(View view) {
                // The title bar's function icon toggles the date/time panel; the back key also
                // hides it.
                if (findViewById(R.id.layout_time_panel).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.layout_time_panel).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_time_panel).setVisibility(View.VISIBLE);
                }
            }
        });
        m_gpsTimeText = (ScaleTextView) findViewById(R.id.trip_tv_time);
        SettingTools setting = new SettingTools(this);
        m_selectedImei = setting.getStringSharedWithDefault("choose_imei", "");
        // A user without devices gets an empty selection even if a stale value is stored.
        if (!SafeApplication.getInstance().getCurrentUserInfo().checkHasDevice()) {
            m_selectedImei = "";
        }

        findViewById(R.id.trip_recap_iv_speed_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These buttons stay disabled until a non-empty history has been loaded.
                getMapHistoryRecapController().slowDown();
            }
        });
        findViewById(R.id.trip_recap_iv_speed_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMapHistoryRecapController().speedUp();
            }
        });
        fromDateTV = (DateSelectorTextView) findViewById(R.id.date_selector_from);
        toDateTV = (DateSelectorTextView) findViewById(R.id.date_selector_to);
        fromTimeTV = (DateSelectorTextView) findViewById(R.id.time_selector_from);
        toTimeTV = (DateSelectorTextView) findViewById(R.id.time_selector_to);
        m_ivPlay = (ImageView) findViewById(R.id.trip_recap_iv_play);
        m_ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With playback running this pauses; when paused or finished it resumes.
                switchPlayHistory(m_isPlay);
            }
        });
        m_progressDialog = new DefineProgressDialog(this);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                findViewById(R.id.layout_time_panel).setVisibility(View.GONE);
                // Takes year, month and day from the date selector and hour and minute from the
                // time selector, with seconds left at zero; for example a time selection of 14 and
                // 30 gives 14:30:00 on the chosen day. The deprecated getters and constructor
                // share the same year and month base, so the values pass through unchanged.
                Date _from=new Date(fromDateTV.getLastSelectedDate().getYear(), fromDateTV.getLastSelectedDate().getMonth(), fromDateTV.getLastSelectedDate().getDate(), fromTimeTV.getLastSelectedDate().getHours(), fromTimeTV.getLastSelectedDate().getMinutes());
                Date _to=new Date(toDateTV.getLastSelectedDate().getYear(), toDateTV.getLastSelectedDate().getMonth(), toDateTV.getLastSelectedDate().getDate(), toTimeTV.getLastSelectedDate().getHours(), toTimeTV.getLastSelectedDate().getMinutes());
                loadHistory(_from,_to);
            }
        });
    }

    /**
     * isPlay is the current state, not the desired one: true pauses and sets m_isPlay false, false
     * plays and sets it true.
     */
    private void switchPlayHistory(boolean isPlay) {
        if (isPlay) {
            getMapHistoryRecapController().pause();
            m_ivPlay.setImageDrawable(this.getResources().getDrawable(R.drawable.trip_recap_playbutton));
            m_isPlay = false;
        } else {
            getMapHistoryRecapController().play();
            m_ivPlay.setImageDrawable(this.getResources().getDrawable(R.drawable.trip_recap_pasue));
            m_isPlay = true;
        }
    }


    public void loadHistory(Date time_from, Date time_to) {
        // Buttons are disabled before the guard, so after an early return or a failed or empty
        // response they stay disabled.
        findViewById(R.id.trip_recap_iv_speed_down).setEnabled(false);
        findViewById(R.id.trip_recap_iv_play).setEnabled(false);
        findViewById(R.id.trip_recap_iv_speed_up).setEnabled(false);
        // Returns unless the controller exists, reports itself valid and a device is selected.
        if (recapController == null || !(recapController.isValid() && !m_selectedImei.equals(""))) {
            return;
        }

        // Any running replay is stopped and the state reset to playing with the pause icon before
        // the new request goes out.
        recapController.stop();
        m_isPlay = true;
        m_ivPlay.setImageDrawable(this.getResources().getDrawable(R.drawable.trip_recap_pasue));
        m_progressDialog.show();
        m_historyService.getHistorySimpleRecap(m_selectedImei
                , time_from
                , time_to, 0, new HTTPRemote.CallbackListener() {
                    @Override
                    public void callBack(String response, boolean isOK) throws JSONException {
                        // The dialog is hidden for both outcomes; on failure nothing else changes.
                        m_progressDialog.hide();
                        if (!isOK) {
                            return;
                        }

                        Type listType = new TypeToken<List<SimpleLocationInfo>>() {
                        }.getType();
                        // The response text goes through Utility.filterDateTimeFormatFromAspnet
                        // before the common Gson instance turns it into the point list.
                        List<SimpleLocationInfo> hisList = Utility.getCommonGson().fromJson(Utility.filterDateTimeFormatFromAspnet(response), listType);
                        // Only a non-empty track enables the controls and starts a replay.
                        if (hisList.size() > 0) {
                            findViewById(R.id.trip_recap_iv_speed_down).setEnabled(true);
                            findViewById(R.id.trip_recap_iv_play).setEnabled(true);
                            findViewById(R.id.trip_recap_iv_speed_up).setEnabled(true);
                            recapController.goPlayHistory(hisList, new com.bratara.MTSafe.map.Interface.MapListener() {
                                @Override
                                public void finishedPlay() {
                                    // At the end of the track the state becomes paused, so the
                                    // next play click calls play().
                                    m_ivPlay.setImageDrawable(getResources().getDrawable(R.drawable.trip_recap_playbutton));
                                    m_isPlay = false;
                                }

                                @Override
                                public void historyStep(SimpleLocationInfo item) {
                                    // Each replayed point's GpsTime is shown in
                                    // DateTools.TYPE_DATETIME format.
                                    m_gpsTimeText.setText(DateTools.date2StringPlus(item.GpsTime, DateTools.TYPE_DATETIME));
                                }
                            });
                        } else {
                            // With no points, the controller is asked to locate instead, with a
                            // callback that does nothing.
                            recapController.doLocation(new IMapHistoryRecapController.CallbackListener() {
                                @Override
                                public void doLocation(SimpleLocationInfo dev) {

                                }
                            });
                        }
                    }
                });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open time panel and returns false; otherwise the activity finishes
        // if the superclass handled the key. Any back press returns true after that; other keys
        // return the superclass's result.
        if (keyCode == KeyEvent.KEYCODE_BACK
                ) {
            if (findViewById(R.id.layout_time_panel).getVisibility() == View.VISIBLE) {
                findViewById(R.id.layout_time_panel).setVisibility(View.GONE);
                return false;
            } else if (super.onKeyDown(keyCode, event)) {
                finish();
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
