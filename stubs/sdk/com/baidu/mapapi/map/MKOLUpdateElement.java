package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK's MKOLUpdateElement, written from the project's calls only.
 * The download state of one city's offline map.
 */
public class MKOLUpdateElement {

    static final int DOWNLOADING = 1;
    public static final int SUSPENDED = 2;
    static final int FINISHED = 3;

    public int cityID;
    public String cityName;
    /** Percent downloaded, 0..100. */
    public int ratio;
    /** True when a newer file exists (MKOfflineMap.publishNewerData). */
    public boolean update;
    /** DOWNLOADING, SUSPENDED or FINISHED. */
    public int status;

    MKOLUpdateElement(int cityID, String cityName) {
        this.cityID = cityID;
        this.cityName = cityName;
    }

    MKOLUpdateElement copy() {
        MKOLUpdateElement e = new MKOLUpdateElement(cityID, cityName);
        e.ratio = ratio;
        e.update = update;
        e.status = status;
        return e;
    }
}
