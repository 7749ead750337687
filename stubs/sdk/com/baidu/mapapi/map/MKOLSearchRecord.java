package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK's MKOLSearchRecord, written from the project's calls only.
 * One city of the offline-map city list.
 */
public class MKOLSearchRecord {

    public int cityID;
    public String cityName;
    /** Download size in bytes. */
    public int size;

    MKOLSearchRecord(int cityID, String cityName, int size) {
        this.cityID = cityID;
        this.cityName = cityName;
        this.size = size;
    }
}
