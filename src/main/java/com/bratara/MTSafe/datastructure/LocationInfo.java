/*
 * Aggregates one tracker report: the GPS fix, device state, cell data, alarm data and optional OBD
 * readings. Battery percentage is derived from DeviceState.Voltage4. getLatLngInfo picks the best
 * known position and may cache a cell lookup in GSMBaseInfo. Clone copies another report into this
 * one.
 */
package com.bratara.MTSafe.datastructure;

import com.bratara.MTSafe.common.BaseIDToLocation;

import java.io.Serializable;
import java.util.Date;

public class LocationInfo implements Serializable{
	
	public GPSInfo GpsInfo;
	public DeviceState DeviceState=new DeviceState();
	public String ProtocalData;
	public String BaseID;// mcc,mnc,lac,ci
	public String BaseCountry;
	public int GSMSignal;
	public int Journey;
	public int Runtime;
	
	
	public String TrackerID="";
	public String SN_IMEI_ID;
	public int SatelliteNumber;
	
	public String Imei;
	public Date LastAlarmTime;
	public double LastAlarmLatitude;
	public double LastAlarmLongitude;
	
	public OBDInfo OBDInfo=null;
	public GSMLocationInfo GSMBaseInfo=null;
	

	
	public int getVoltagePercentage()
	{
        // Maps Voltage4/100 volts linearly from 3.45 (0%) to 4.17 (100%). For example, Voltage4
        // 400 gives 0.55*100/0.72 = 76 after truncation.
        int result = (int) ((Double.valueOf(DeviceState.Voltage4) / 100 - 3.45) * 100 / 0.72);

        if (result > 100)
            result = 100;

        if (result < 0)
            result = 0;
        // round to the nearest 10
        int ge=result%10;
        if(ge>=5){
            result+=(10-ge);
        }else{
            result-=ge;
        }
        return result;

	}


	/**
	 * Uses the same clamped percentage but without rounding, so Voltage4 400 gives 76.
	 */
	public int getVoltagePercentageDetail()
	{
        int result = (int) ((Double.valueOf(DeviceState.Voltage4) / 100 - 3.45) * 100 / 0.72);

        if (result > 100)
            result = 100;

        if (result < 0)
            result = 0;

        return result;
	}
	
	public LatLngInfo getLatLngInfo()
	{
		LatLngInfo result;
		// Tries sources in this order: a valid GPS fix, then the cached GSMBaseInfo, then a fresh
		// lookup by BaseID, and finally the GPS coordinates even though the fix is invalid.
		// GpsInfo must be non-null.
		if(GpsInfo.GPSValid==false)
		{
			if(GSMBaseInfo!=null)
			{
				result= new LatLngInfo(GSMBaseInfo.Latitude,GSMBaseInfo.Longitude);
			}else{
				BaseIDToLocation baseIDToLocation = new BaseIDToLocation();
				GSMLocationInfo gsmLocationInfo = baseIDToLocation.getGSMLocationSyn(BaseID);
				if (gsmLocationInfo != null && gsmLocationInfo.isValid())
				{
					// Keeping a copy lets later calls reuse this fix instead of repeating the
					// lookup.
					GSMBaseInfo = new GSMLocationInfo();
					GSMBaseInfo.Clone(gsmLocationInfo);
					result = new LatLngInfo(GSMBaseInfo.Latitude, GSMBaseInfo.Longitude);
				}else{
					result= new LatLngInfo(GpsInfo.Latitude,GpsInfo.Longitude);
				}
			}
		}else
		{
			result= new LatLngInfo(GpsInfo.Latitude,GpsInfo.Longitude);
		}
		return result;
	}
	
	public void Clone(LocationInfo newLocationInfo)
	{
		if(GpsInfo==null)
		{
			GpsInfo=new GPSInfo();
		}
		this.GpsInfo.Clone(newLocationInfo.GpsInfo);
		if(DeviceState==null)
		{
			DeviceState=new DeviceState();
		}
		DeviceState.Clone(newLocationInfo.DeviceState);
		this.ProtocalData=newLocationInfo.ProtocalData;
		this.BaseID=newLocationInfo.BaseID;
		this.BaseCountry=newLocationInfo.BaseCountry;
		this.GSMSignal=newLocationInfo.GSMSignal;
		this.Journey=newLocationInfo.Journey;
		this.Runtime=newLocationInfo.Runtime;
		this.TrackerID=newLocationInfo.TrackerID;
		this.SN_IMEI_ID=newLocationInfo.SN_IMEI_ID;
		this.Imei=newLocationInfo.Imei;
		this.LastAlarmTime=newLocationInfo.LastAlarmTime;
		this.LastAlarmLatitude=newLocationInfo.LastAlarmLatitude;
		this.LastAlarmLongitude=newLocationInfo.LastAlarmLongitude;
		// When the source has no OBD data, this object keeps whatever OBDInfo it already had.
		if(newLocationInfo.OBDInfo!=null)
		{
			OBDInfo=new OBDInfo();
			this.OBDInfo.Clone(newLocationInfo.OBDInfo);
		}
		

		// GSMBaseInfo is shared by reference with the source, whereas GPS and device state were
		// copied through their own Clone methods.
		this.GSMBaseInfo=newLocationInfo.GSMBaseInfo;
		this.SatelliteNumber=newLocationInfo.SatelliteNumber;
	}
    
}
