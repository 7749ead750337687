/*
 * Formats numbers and unit strings for display, using resourceContext to look up unit labels and
 * Utility for the unit choice and language. All formatting goes through one shared DecimalFormat,
 * and each call resets its pattern before use.
 */
package com.bratara.MTSafe.common;

import android.content.Context;

import com.bratara.MTSafe.R;

import java.text.DecimalFormat;

public class FormatTools {

    /**
     * Only the first three unit types have a case in getUnitString; the others fall through and
     * yield an empty string.
     */
    public static final int UNITTYPE_SPEED = 0;

    public static final int UNITTYPE_ODO = 1;

    public static final int UNITYPE_CONSUMETIME = 2;

    public static final int UNITYPE_FEE = 3;

    public static final int UNITYPE_FUEL = 4;

    public static final int UNITYPE_FUELCONSUMPTION = 5;

    public static final int UNITYPE_Voltage = 6;

    /**
     * Must be set before getUnitString runs, since every unit label is read through it.
     */
    public static Context resourceContext;

    private static final DecimalFormat decimalFormat = new DecimalFormat("###.0");

    private static String getResourceString(int resourceId) {
        return FormatTools.resourceContext.getResources().getString(resourceId);
    }


    public static String decimalFormator(String value, String pStr) {
        decimalFormat.applyPattern(pStr);
        double cValue = Double.valueOf(value);
        return decimalFormat.format(cValue);
    }

    public static String decimalFormator(double value, String pStr) {
        decimalFormat.applyPattern(pStr);
        return decimalFormat.format(value);
    }

    /**
     * count is the number of decimal places, and anything below 2 gives one place:
     * getDecimal(3.14159, 2) rounds 314.159 to 314 and returns 3.14.
     */
    public static double getDecimal(double value, int count) {

        double realValue = value;
        int baseValue = 10;
        while (count > 1) {
            --count;
            baseValue = baseValue * 10;
        }
        realValue = Math.round(realValue * baseValue) / (double) baseValue;
        return realValue;
    }

    public static String decimalFormator(double value) {
        decimalFormat.applyPattern("###.0");
        // The pattern writes no leading zero, so 0.5 formats as ".5" and the prefix makes it
        // "0.5".
        return value < 1 ? "0" + decimalFormat.format(value) : decimalFormat.format(value);
    }

    public static String getUnitString(double value, int unitType) {
        String returnString = "";
        switch (unitType) {
            case UNITTYPE_SPEED:
                // Unit type 1 means kilometres; any other value divides by 1.6, so 160 becomes
                // "100.0" with the mile label and "/h".
                if (Utility.getOdoUnitType() == 1) {
                    returnString =
                            decimalFormator(value) + getResourceString(R.string.unit_kmh);
                } else {
                    returnString = decimalFormator(value / 1.6) + getResourceString(
                            R.string.unit_mi) + "/h";
                }
                break;
            case UNITTYPE_ODO:
                if (Utility.getOdoUnitType() == 1) {
                    returnString = decimalFormator(value) + getResourceString(R.string.unit_km);
                } else {
                    returnString = decimalFormator(value / 1.6) + getResourceString(R.string.unit_mi);
                }
                break;
            case UNITYPE_CONSUMETIME:
                if (Utility.getSystemLanguage(resourceContext).equals("zh")) {
                    // value is in minutes: in Chinese 125 gives 2 hours and 5 minutes, and
                    // elsewhere it gives "2:5", with no zero padding.
                    if (value > 60) {
                        returnString =
                                (int) (value / 60) + getResourceString(R.string.unit_hours) + (int) (value % 60) + getResourceString(R.string.unit_minutes);
                    } else {
                        returnString = value + getResourceString(R.string.unit_minutes);
                    }
                } else {
                    returnString = (int) (value / 60) + ":" + (int) (value % 60);
                }
                break;
        }
        return returnString;
    }

    /**
     * Prepends p to str until str is at least len characters long.
     */
    public static String padLeft(String str, String p, int len) {
        if (str.length() < len) {
            while (len - str.length() > 0) {
                str = p + str;
            }
        }
        return str;
    }


}
