/*
 * Holds OBD readings as strings and serializes them by reflection into a byte stream of name,
 * length and value records. Clone copies the readings from another instance.
 */
package com.bratara.MTSafe.datastructure;

import com.bratara.MTSafe.common.Utility;

import java.io.Serializable;
import java.lang.reflect.Field;

public class OBDInfo implements Serializable{
    public String EngineRPM="0";
    public String Identifications="0";
    public String CoolantTemperature="0";
    public String FuelConsumption="0";
    public String IntakeAirTemperature="0";
    public String FuelPressure="0";
    public String AirPressure="0";
    public String InairPressure="0";
    public String AirFlow="0";
    public String ThrottlePosition="0";
    public String SingleOdometers="0";
    public String FuelLeft="0";
    

    public byte[] getValidValue() {
        // The first pass sizes the buffer exactly, and because the second pass walks the same
        // field array, the two totals agree.
        int count = 0;
        // The reflection API does not specify the order of getDeclaredFields, so the order of
        // records in the stream should not be relied on.
        Field[] obdInfoFields = this.getClass().getDeclaredFields();
        for (Field temp : obdInfoFields) {
            try {
                // Every field must be non-null, because toString on null throws a
                // NullPointerException that neither catch below handles.
                String data = temp.get(this).toString();
                byte[] dataBuff = data.getBytes();
                count = count + (4 + dataBuff.length + temp.getName().getBytes().length);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        byte[] obdInfoStream = new byte[count];
        int currentPos = 0;
        for (Field temp : obdInfoFields) {
            try {
                String data = temp.get(this).toString();
                byte[] dataBuff = data.getBytes();
                byte[] keyBuff = temp.getName().getBytes();
                // Each record is the raw name bytes, then a 4-byte length from
                // Utility.intToByteArray, then the value bytes. For example, EngineRPM "0" takes
                // 9+4+1 = 14 bytes, and since no separator follows the name, a reader must already
                // know the names.
                System.arraycopy(keyBuff, 0, obdInfoStream, currentPos, keyBuff.length);
                System.arraycopy(Utility.intToByteArray(dataBuff.length), 0, obdInfoStream, currentPos + keyBuff.length, 4);
                System.arraycopy(dataBuff, 0, obdInfoStream, currentPos + keyBuff.length + 4, dataBuff.length);
                currentPos = currentPos + (keyBuff.length + 4 + dataBuff.length);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return obdInfoStream;
    }


	/**
	 * Copies all twelve readings by reference.
	 */
	public void Clone(OBDInfo obdInfo)
	{
		EngineRPM=obdInfo.EngineRPM;
		Identifications=obdInfo.Identifications;
		CoolantTemperature=obdInfo.CoolantTemperature;
		FuelConsumption=obdInfo.FuelConsumption;
		IntakeAirTemperature=obdInfo.IntakeAirTemperature;
		FuelPressure=obdInfo.FuelPressure;
		AirPressure=obdInfo.AirPressure;
		InairPressure=obdInfo.InairPressure;
		AirFlow=obdInfo.AirFlow;
		ThrottlePosition=obdInfo.ThrottlePosition;
		SingleOdometers=obdInfo.SingleOdometers;
		FuelLeft=obdInfo.FuelLeft;
	}
}
