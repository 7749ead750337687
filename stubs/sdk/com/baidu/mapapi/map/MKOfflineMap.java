package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu Map SDK's MKOfflineMap, written from the project's calls only.
 * Offers a small built-in city list (made-up ids and sizes) and pretends to download: a started
 * city advances 10 percent every half second while an MKOfflineMap is initialised, reporting each
 * step as (TYPE_DOWNLOAD_UPDATE, cityID). Nothing is fetched or stored on disk. The download
 * states are kept for the life of the process, as downloaded files would be.
 */
public class MKOfflineMap {

    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    private static final int STEP_PERCENT = 10;
    private static final long STEP_MILLIS = 500;

    private static final MKOLSearchRecord[] CITIES = {
            new MKOLSearchRecord(1, "Beijing", 42 * 1024 * 1024),
            new MKOLSearchRecord(2, "Shanghai", 38 * 1024 * 1024),
            new MKOLSearchRecord(3, "Guangzhou", 31 * 1024 * 1024),
            new MKOLSearchRecord(4, "Shenzhen", 27 * 1024 * 1024),
            new MKOLSearchRecord(5, "Hangzhou", 19 * 1024 * 1024),
            new MKOLSearchRecord(6, "Chengdu", 22 * 1024 * 1024),
            new MKOLSearchRecord(7, "Wuhan", 17 * 1024 * 1024),
            new MKOLSearchRecord(8, "Macau", 900 * 1024),
    };
    private static final int HOT_CITY_COUNT = 4;

    private static final Map<Integer, MKOLUpdateElement> sStates = new LinkedHashMap<Integer, MKOLUpdateElement>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };
    private MKOfflineMapListener mListener;

    public MKOfflineMap() {
    }

    public boolean init(MapController controller, MKOfflineMapListener listener) {
        mListener = listener;
        scheduleStep();
        return true;
    }

    /**
     * Copies of the states of every started city, in the order they were first started.
     */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        ArrayList<MKOLUpdateElement> result = new ArrayList<MKOLUpdateElement>();
        for (MKOLUpdateElement e : sStates.values()) {
            result.add(e.copy());
        }
        return result;
    }

    public ArrayList<MKOLSearchRecord> getHotCityList() {
        ArrayList<MKOLSearchRecord> result = new ArrayList<MKOLSearchRecord>();
        for (int i = 0; i < HOT_CITY_COUNT; i++) {
            result.add(CITIES[i]);
        }
        return result;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> result = new ArrayList<MKOLSearchRecord>();
        for (MKOLSearchRecord city : CITIES) {
            result.add(city);
        }
        return result;
    }

    /**
     * Cities whose name contains the text, ignoring case; may be empty.
     */
    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        ArrayList<MKOLSearchRecord> result = new ArrayList<MKOLSearchRecord>();
        String wanted = name == null ? "" : name.trim().toLowerCase();
        for (MKOLSearchRecord city : CITIES) {
            if (city.cityName.toLowerCase().contains(wanted)) {
                result.add(city);
            }
        }
        return result;
    }

    /**
     * Stand-in only (tests): the map server now has newer data for a downloaded city, so its state
     * reports update until the city is started again, which downloads it afresh.
     */
    public static void publishNewerData(int cityID) {
        MKOLUpdateElement e = sStates.get(cityID);
        if (e != null) {
            e.update = true;
        }
    }

    /**
     * Starts or resumes a city's download (afresh when it has newer data). False for an unknown city.
     */
    public boolean start(int cityID) {
        MKOLSearchRecord city = findCity(cityID);
        if (city == null) {
            return false;
        }
        MKOLUpdateElement e = sStates.get(cityID);
        if (e == null) {
            e = new MKOLUpdateElement(city.cityID, city.cityName);
            sStates.put(cityID, e);
        }
        if (e.update) {
            e.update = false;
            e.ratio = 0;
        }
        e.status = e.ratio < 100 ? MKOLUpdateElement.DOWNLOADING : MKOLUpdateElement.FINISHED;
        scheduleStep();
        return true;
    }

    public boolean pause(int cityID) {
        MKOLUpdateElement e = sStates.get(cityID);
        if (e == null || e.status != MKOLUpdateElement.DOWNLOADING) {
            return false;
        }
        e.status = MKOLUpdateElement.SUSPENDED;
        return true;
    }

    /**
     * This stub only forgets the city's recorded state. The SDK's MKOfflineMap deletes that city's
     * downloaded offline map.
     */
    public boolean remove(int cityID) {
        return sStates.remove(cityID) != null;
    }

    /**
     * A copy of the city's state, or null if it was never started.
     */
    public MKOLUpdateElement getUpdateInfo(int cityID) {
        MKOLUpdateElement e = sStates.get(cityID);
        return e == null ? null : e.copy();
    }

    /**
     * Stops reporting; downloads advance again once an MKOfflineMap is initialised.
     */
    public void destroy() {
        mHandler.removeCallbacks(mStep);
        mListener = null;
    }

    private void step() {
        for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(sStates.values())) {
            if (e.status != MKOLUpdateElement.DOWNLOADING) {
                continue;
            }
            e.ratio = Math.min(100, e.ratio + STEP_PERCENT);
            if (e.ratio == 100) {
                e.status = MKOLUpdateElement.FINISHED;
            }
            if (mListener != null) {
                mListener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
            }
        }
        scheduleStep();
    }

    private void scheduleStep() {
        mHandler.removeCallbacks(mStep);
        if (mListener == null) {
            return;
        }
        for (MKOLUpdateElement e : sStates.values()) {
            if (e.status == MKOLUpdateElement.DOWNLOADING) {
                mHandler.postDelayed(mStep, STEP_MILLIS);
                return;
            }
        }
    }

    private static MKOLSearchRecord findCity(int cityID) {
        for (MKOLSearchRecord city : CITIES) {
            if (city.cityID == cityID) {
                return city;
            }
        }
        return null;
    }
}
