/*
 * Keeps a map view's last center, zoom level and created flag. The two MAPTYPE constants, 1 and 2,
 * tell the supported map providers apart.
 */
package com.bratara.MTSafe.datastructure;

public class MapViewState 
{
	public static final int MAPTYPE_GOOGLE=1;
	public static final int MAPTYPE_BAIDU=2;
	
	public boolean m_onCreated=false;
	public LatLngInfo m_lastLocationInfo=new LatLngInfo();
	public float m_lastZoomLevel=14;
	
	public double baiduOldlat=0;
	public double baiduOldlng=0;
	
	public MapViewState(boolean onCreated,double lat,double lng,float zoomLevel)
	{
		m_onCreated=onCreated;
		m_lastLocationInfo=new LatLngInfo(lat, lng);
		m_lastZoomLevel=zoomLevel;
	}
}
