/*
 * Static helpers that keep no state of their own beyond the two compiled date patterns. They cover
 * server-date conversion and Gson setups, alarm-code lookups for text and icons, and bitmap
 * encoding, shrinking and sample-size sums. They also read device, network and package facts, and
 * offer small dialog, width and broadcast helpers. Alarm and map helpers read settings through a
 * new SettingTools on each call, so nothing is cached here.
 */
package com.bratara.MTSafe.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.datastructure.Condition;
import com.bratara.MTSafe.datastructure.ResultInfo;
import com.bratara.MTSafe.map.MeiMapType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers. Server dates travel in the WCF form "/Date(ms+zzzz)/" (escaped "\/Date(...)\/"
 * in server JSON): getDateSerialerGson writes it, filterDateTimeFormatFromAspnet turns it into the
 * bare epoch-ms number and getCommonGson reads that number (or the unfiltered form) back as the
 * same instant.
 */
public class Utility {

    /** A quoted WCF date in JSON text, slashes escaped or not; group 1 is the epoch ms. */
    private static final Pattern ASPNET_DATE_IN_JSON =
            Pattern.compile("\"\\\\?/Date\\((-?\\d+)(?:[+-]\\d{4})?\\)\\\\?/\"");
    /**
     * Matches one already parsed string value with no quotes, no backslashes and nothing before or
     * after it; e.g. "/Date(1500000000000+0800)/" gives group 1 "1500000000000", while the offset
     * is matched but dropped, so the instant rests on the milliseconds alone.
     */
    private static final Pattern ASPNET_DATE =
            Pattern.compile("^/Date\\((-?\\d+)(?:[+-]\\d{4})?\\)/$");

    // region " Dates and JSON "
    public static String filterDateTimeFormatFromAspnet(String json) {
        // Null passes through as null instead of failing in the matcher.
        if (json == null) {
            return null;
        }
        // "$1" replaces the whole match, quotes included, with the digits, so the value turns from
        // a JSON string into a JSON number; e.g. {"t":"\/Date(1500000000000+0800)\/"} becomes
        // {"t":1500000000000}. Every string value of that exact form is converted, whatever its
        // field.
        return ASPNET_DATE_IN_JSON.matcher(json).replaceAll("$1");
    }

    /**
     * A new Gson per call; only Date has its own adapter, and every other type uses the Gson
     * defaults.
     */
    public static Gson getCommonGson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // An object or array where a Date is expected fails here, before the checks below.
                JsonPrimitive primitive = json.getAsJsonPrimitive();
                // The bare number left by filterDateTimeFormatFromAspnet is taken as epoch
                // milliseconds.
                if (primitive.isNumber()) {
                    return new Date(primitive.getAsLong());
                }
                // Gson has already removed the JSON escapes, so an unfiltered "\/Date(...)\/"
                // arrives as "/Date(...)/" and matches the anchored pattern.
                Matcher matcher = ASPNET_DATE.matcher(primitive.getAsString());
                if (matcher.matches()) {
                    return new Date(Long.parseLong(matcher.group(1)));
                }
                // Any other text, such as a formatted date, fails the whole parse rather than
                // giving null.
                throw new JsonParseException("Not a server date: " + primitive.getAsString());
            }
        }).create();
    }

    /**
     * A fresh Gson on every call; Date fields are written through DateTools.getFormatDateString.
     */
    public static Gson getDateSerialerGson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                // The layout of the string is up to DateTools; this adapter only wraps it as a
                // JSON string.
                return new JsonPrimitive(DateTools.getFormatDateString(src));
            }
        }).create();
    }

    public static String getConditionJsonString(Condition condition) {
        // Each call builds its own Gson, so the condition's Date fields go out in the DateTools
        // form.
        return getDateSerialerGson().toJson(condition);
    }

    /**
     * Never null: empty or unreadable input gives a ResultInfo whose state is false.
     */
    public static ResultInfo getResultInfo(String json) {
        ResultInfo resultInfo = null;
        try {
            // A plain Gson without the Date adapter; fromJson gives null for null or empty text
            // and throws on malformed JSON, and both cases end in the fallback below.
            resultInfo = new Gson().fromJson(json, ResultInfo.class);
        } catch (Exception e) {
            // The failure is only printed; the caller sees it only through the fallback object.
            e.printStackTrace();
        }
        return resultInfo == null ? new ResultInfo() : resultInfo;
    }
    // endregion

    // region " Alarms "
    public static boolean checkEmergencyAlarm(int alarmCode) {
        // Without the application context the code counts as no emergency, so early calls return
        // false instead of throwing.
        if (RemoteInfo.mAppContext == null) {
            return false;
        }
        return new SettingTools(RemoteInfo.mAppContext).checkIsEmergencyAlarm(alarmCode);
    }

    /**
     * String resource for an alarm code; codes without their own text give NoAlarm.
     */
    public static int getAlarmString(int alarmCode) {
        // The codes here and in getAlarmIco differ; e.g. 17 has its own icon but gets the NoAlarm
        // text, and 122 has its own text but the generic icon.
        switch (alarmCode) {
            case 1:
                return R.string.SOS_Button_Pressed_Input1_Active;
            case 16:
                return R.string.Low_Battery;
            case 20:
                return R.string.Turn_On_Alarm;
            case 21:
                return R.string.Enter_GPS_Blind_Alarm;
            case 22:
                return R.string.Exit_GPS_Blind_Alarm;
            case 40:
                return R.string.Turn_Off_Alarm;
            case 112:
                return R.string.GeoFenceInAlarm;
            case 113:
                return R.string.GeoFenceOutAlarm;
            case 116:
                return R.string.EnterSleep;
            case 117:
                return R.string.ExitSleep;
            case 122:
                return R.string.DemondReport;
            default:
                return R.string.NoAlarm;
        }
    }

    /**
     * Drawable resource for an alarm code; codes without their own icon give map_ico_alarm.
     */
    public static int getAlarmIco(int alarmCode) {
        // Several codes share an icon: 16 and 105 use the low-battery one, and 40, 80 and 115 the
        // power-off one.
        switch (alarmCode) {
            case 1:
                return R.drawable.message_ico_sns;
            case 16:
            case 105:
                return R.drawable.message_ico_lowbattary;
            case 17:
                return R.drawable.message_ico_overspeed;
            case 40:
            case 80:
            case 115:
                return R.drawable.message_ico_poweroff;
            case 112:
                return R.drawable.message_ico_infence;
            case 113:
                return R.drawable.message_ico_outfence;
            default:
                return R.drawable.map_ico_alarm;
        }
    }
    // endregion

    // region " Bitmaps "
    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored and transparency is kept; bm must
        // not be null.
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap bytes2Bimap(byte[] b) {
        // Null or empty input gives null without calling the decoder, which itself returns null
        // for data it cannot read.
        if (b == null || b.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Re-encodes as JPEG, lowering the quality until the data is at most 100 KB; the input is
     * returned when the result cannot be decoded.
     */
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality steps down 100, 90, …, 10. E.g. a bitmap of 250 KB at 100 is re-encoded at 90,
        // then 80, until it fits in 100 KB or the quality reaches 10. At 10 the loop stops even if
        // the data is still larger.
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > 100 * 1024 && quality > 10) {
            // Without the reset each pass would append to the previous encoding, and the size test
            // could never fall.
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // The result is a new bitmap decoded from the JPEG bytes, so transparency is lost and the
        // input bitmap is left as it was.
        Bitmap result = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()), null, null);
        return result == null ? image : result;
    }

    public static Bitmap zoomImage(Bitmap src, double newWidth, double newHeight) {
        Matrix matrix = new Matrix();
        // Each axis scales on its own, so the aspect ratio is not kept; e.g. 200x100 to 100x100
        // gives factors 0.5 and 1.0.
        matrix.postScale((float) (newWidth / src.getWidth()), (float) (newHeight / src.getHeight()));
        // Filtering is on, so scaled pixels are smoothed rather than picked.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * inSampleSize for decoding within maxNumOfPixels (and minSideLength, -1 for none); a power of
     * two up to 8, then a multiple of 8; at least 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // Smallest factor that brings the pixel count within the limit; e.g. 4000x3000 with a
        // limit of 1,000,000 gives ceil(sqrt(12)) = 4.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // Largest factor that keeps both sides at least minSideLength; 128 when there is no side
        // limit.
        int upperBound = (minSideLength == -1) ? 128
                : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        int initialSize;
        // When the two limits conflict, the pixel limit wins.
        if (upperBound < lowerBound) {
            initialSize = lowerBound;
        } else if (maxNumOfPixels == -1 && minSideLength == -1) {
            initialSize = 1;
        } else if (minSideLength == -1) {
            initialSize = lowerBound;
        } else {
            initialSize = upperBound;
        }
        int roundedSize;
        // Small sizes round up to a power of two: 4 stays 4 and 5 becomes 8. Larger ones round up
        // to a multiple of 8: for 12000x9000 under the same limit, ceil(sqrt(108)) = 11 becomes
        // 16.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return Math.max(1, roundedSize);
    }

    /**
     * Purgeable decode (ARGB kept, since the icons have transparent parts).
     */
    public static Bitmap decodeResource(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Gives null when the resource cannot be decoded as a bitmap.
        return BitmapFactory.decodeResource(res, resId, options);
    }
    // endregion

    // region " Device and app "
    public static boolean checkNetworkUseful(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting does not count.
        return info != null && info.isConnected();
    }

    public static boolean checkSDCard() {
        return CommonUtil.hasSDCard();
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px. Negative values truncate toward zero instead.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        // Pixels in the current orientation, so width and height swap when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The preferred APN's name, or "" when the system does not tell (it needs a privileged
     * permission on current Android).
     */
    public static String getApnName(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"),
                    new String[]{"apn"}, null, null, null);
            // Only the first row is read; an empty result counts as no name.
            if (cursor != null && cursor.moveToFirst()) {
                String apn = cursor.getString(0);
                return apn == null ? "" : apn;
            }
        } catch (Exception e) {
            // Any failure, such as a refused query, is printed and ends in "".
            e.printStackTrace();
        } finally {
            // Closing in finally covers the early return as well as the failure path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * 1 when the SIM or the network is Chinese (country "cn"), else 0.
     */
    public static int isInChina(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return 0;
        }
        // Either the SIM or the network country is enough. A null ISO compares as false, so a
        // missing value counts as not "cn".
        if ("cn".equalsIgnoreCase(manager.getSimCountryIso()) || "cn".equalsIgnoreCase(manager.getNetworkCountryIso())) {
            return 1;
        }
        return 0;
    }

    /**
     * The device locale as language-country, e.g. "zh-CN".
     */
    public static String getLocaleLanguage() {
        Locale locale = Locale.getDefault();
        // An empty country still gives the dash, e.g. "en-". This is the process default locale,
        // which can differ from the context configuration read by getSystemLanguage.
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * The language code of the context's configuration, e.g. "zh" or "en".
     */
    public static String getSystemLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getSystemVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getSystemVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for no extra data; only the version fields are read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The "map_type" setting; without one, Baidu for a zh-CN device and Google otherwise.
     */
    public static int getMapType(Context context) {
        // The default needs an exact "zh-CN"; "zh-TW" or "zh-" falls to TYPE_GOOGLE.
        return new SettingTools(context).getIntSharedWithDefault(SettingTools.SETTING_MAP_TYPE,
                getLocaleLanguage().equals("zh-CN") ? MeiMapType.TYPE_BAIDU : MeiMapType.TYPE_GOOGLE);
    }

    /**
     * 1 is kilometres; the app stores no other unit.
     */
    public static int getOdoUnitType() {
        return 1;
    }
    // endregion

    // region " UI "
    /**
     * Makes the view 9/10 of the screen wide.
     */
    public static void initWidth(Activity activity, int viewId) {
        // Multiplying before dividing keeps precision: 1079 gives 9711 / 10 = 971, where 1079 / 10
        // * 9 would give 963.
        setWidth(activity.findViewById(viewId), getScreenWidth(activity) * 9 / 10);
    }

    public static void initWidth(Dialog dialog, int viewId) {
        setWidth(dialog.findViewById(viewId), getScreenWidth(dialog.getContext()) * 9 / 10);
    }

    private static void setWidth(View view, int width) {
        // A missing view, or one not yet given layout params, is left untouched.
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        // Setting the params again makes the view request a new layout; changing the width field
        // alone would not.
        view.setLayoutParams(params);
    }

    public static void showAlertDialog(Context context, int messageResId, DialogInterface.OnClickListener onConfirm) {
        showAlertDialog(context, context.getString(messageResId), onConfirm);
    }

    /**
     * The message with confirm (calls onConfirm) and cancel (closes the dialog).
     */
    public static void showAlertDialog(Context context, String message, DialogInterface.OnClickListener onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // With a null onConfirm, pressing confirm only closes the dialog.
        builder.setPositiveButton(R.string.confirm, onConfirm);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The builder needs a context that can show a window, such as an Activity, and the dialog
        // appears at once.
        builder.show();
    }

    public static void sendBroadcast(String action, Context context) {
        sendBroadcast(action, context, null);
    }

    /**
     * Sent to this app only; the receivers are registered at run time by this app.
     */
    public static void sendBroadcast(String action, Context context, Bundle extras) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }
    // endregion

    /**
     * Big-endian, always 4 bytes.
     */
    public static byte[] intToByteArray(int value) {
        // The unsigned shifts take the bytes from the top down: 258 gives {0, 0, 1, 2}. Each cast
        // keeps only the low 8 bits.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
