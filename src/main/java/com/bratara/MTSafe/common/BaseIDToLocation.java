/*
 * Resolves a cell-tower id string of the form MCC|MNC|LAC|CID, with LAC and CID in hex, into a
 * GSMLocationInfo holding latitude, longitude and accuracy. getCellInfos splits the id,
 * sendDataFormat packs the four numbers into a binary request, and getGsmInfo posts it to a Google
 * location URL and reads the coordinates from the reply. getGSMLocationSyn does this on the
 * calling thread. The two getGSMLocationInfo overloads do it on worker threads and post the result
 * to the handler field, which passes it to the listener stored by the latest call. All paths share
 * a static map of resolved ids, so an id already in it is answered without a network request.
 */
package com.bratara.MTSafe.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bratara.MTSafe.api.RestfulWCFServiceGSM;
import com.bratara.MTSafe.api.SendPostMessage;
import com.bratara.MTSafe.datastructure.GSMLocationInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseIDToLocation {

    /**
     * Overwritten by each getGSMLocationInfo call and read by the handler only when a message
     * arrives, so at delivery time it holds the listener of the most recent call.
     */
    private CallBackListener myCallBackListener;
    private String imei;
    private static RestfulWCFServiceGSM gsmService = new RestfulWCFServiceGSM();
    /**
     * Values have the form "lat,lng,accuracy". The map is written from worker threads as well as
     * read on the caller's thread, so it is synchronized.
     */
    private static Map<String, String> gsmTempInfo = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Holds the four id fields as decimal strings, ready for Integer.parseInt.
     */
    private class CellInfo {
        public String MCC;
        public String MNC;
        public String LAC;
        public String CID;
    }

    /**
     * Left-pads to eight lowercase hex digits, e.g. 6699 becomes "00001a2b". Negative values
     * already give eight digits, e.g. -1 becomes "ffffffff".
     */
    private String int2hex(int data) {
        String ret =Integer.toHexString(data);
        String strfmt = "00000000";
        return strfmt.substring(0, strfmt.length() - ret.length()) + ret;
    }

    /**
     * Packs each pair of hex digits into one byte, e.g. "1A2B" gives {0x1A, 0x2B}. An odd final
     * digit is ignored, and only upper-case digits are recognised by toByte.
     */
    private byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for(int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }

    /**
     * Returns the digit's value 0–15 from the upper-case table, or -1 for any other character.
     */
    private byte toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    
    /**
     * Writes two upper-case hex digits per byte, masking with 0xFF so a negative byte prints as
     * "FF" and not as a sign-extended int; a single digit gets a leading 0, e.g. 5 gives "05".
     */
    private final  String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2){
                sb.append(0);
            }
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }
    
    /// <summary>
    /// 将基站参数转换为指定格式数据
    /// </summary>
    private  byte[] sendDataFormat(int cid,int lac,int mnc,int mcc){
        // The fixed prefix and suffix frame four eight-digit fields in the order cid, lac, mnc,
        // mcc. The whole string is upper-cased so hexStringToByte can read the lowercase digits
        // that int2hex produces.
        String prefix="000E00000000000000000000000000001B0000000000000000000000030000";
        String suffix = "FFFFFFFF00000000";

        String retStr = prefix + int2hex(cid) + int2hex(lac) + int2hex(mnc) + int2hex(mcc) + suffix;
        return hexStringToByte(retStr.toUpperCase());
    }
    
    /**
     * Reads hex characters 14–21 and 22–29, i.e. bytes 7–10 and 11–14, which matches the reply
     * layout getGsmInfo reads: latitude and longitude follow 2-byte, 1-byte and 4-byte fields.
     * Each value is divided by 1E6, e.g. 0x01580E3C = 22548028 gives 22.548028.
     */
    private double[] getDataFormat(byte[] byteArr){
        double[] retArr = new double[2];

        String resHexStr=bytesToHexString(byteArr);
        String latHexStr=resHexStr.substring(14,22);
        String lonHexStr=resHexStr.substring(22,30);

        retArr[0]=Integer.parseInt(latHexStr, 16) / 1E6;
        retArr[1]=Integer.parseInt(lonHexStr, 16) / 1E6;
        return retArr;
    }
    

    /// <summary>
    /// 读取信息。
    /// </summary>
    private GSMLocationInfo getGsmInfo(int cid, int lac, int mnc, int mcc) {
        // Posts the packed request synchronously and parses the reply with DataInputStream, which
        // reads big-endian values.
        GSMLocationInfo mGsmInfo = new GSMLocationInfo();
        String urlAddr = "http://www.google.cn/glm/mmap";
        byte[] postByteArr = sendDataFormat(cid,lac,mnc,mcc);
        SendPostMessage sendObj = new SendPostMessage();
        try{
            byte[] res = sendObj.send(urlAddr,postByteArr);		
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(res));
            // Skips a 2-byte and a 1-byte field; the int that follows is the status, and only 0
            // carries a position.
            dataInputStream.readShort();
            dataInputStream.readByte();
            int status = dataInputStream.readInt();
            if (status == 0){
                // Coordinates arrive as integers in millionths of a degree, e.g. 22548028 becomes
                // 22.548028.
                int lat = dataInputStream.readInt();
                int lon = dataInputStream.readInt();
                double latDouble = (double) lat/1E6;
                double lonDouble = (double) lon/1E6;
                mGsmInfo.Latitude = latDouble;
                mGsmInfo.Longitude = lonDouble;
                mGsmInfo.Accuracy = dataInputStream.readInt();
                mGsmInfo.setValid(true);
                // The trailing two ints and the UTF string are read but not used.
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readUTF();
            }
            else{
                // A nonzero status yields an explicitly invalid result with zero coordinates.
                mGsmInfo.Latitude = 0.0;
                mGsmInfo.Longitude = 0.0;
                mGsmInfo.Accuracy = 0.0;
                mGsmInfo.setValid(false);
            }
        }
        catch(Exception ex){
            // Network and parse errors are only logged; the object is returned with whatever
            // fields were set before the failure.
            Log.e("MTSafe",ex.toString());
        }
        return mGsmInfo;
    }

    /**
     * LAC and CID are hex and become decimal strings, e.g. "1A2B" becomes "6699". With fewer than
     * 4 fields every member stays null, so the callers' Integer.parseInt throws
     * NumberFormatException, which the callers take as an invalid result.
     */
    private CellInfo getCellInfos(String baseidstring){
        String[] strInfos = baseidstring.split("\\|");
        CellInfo info = new CellInfo();
        if (strInfos.length >= 4){
            info.MCC = strInfos[0];
            info.MNC = strInfos[1];
            info.LAC = Integer.toString(Integer.parseInt(strInfos[2],16));
            info.CID = Integer.toString(Integer.parseInt(strInfos[3],16));
        }
        return info;
    }
    
    /**
     * Blocking lookup. A null id gives null, and a cached id gives its coordinates without a
     * request. Otherwise the request runs on the calling thread, and a valid answer is cached.
     */
    public GSMLocationInfo getGSMLocationSyn(String baseid){
        GSMLocationInfo gsmInfo = new GSMLocationInfo();
        gsmInfo.BaseID = baseid;
        if (baseid == null){
            gsmInfo = null;
        }
        else {
            // A cache hit sets only latitude and longitude; accuracy and the valid flag keep the
            // values a new GSMLocationInfo starts with.
            if (gsmTempInfo.containsKey(baseid)){
                double lat = Double.parseDouble(gsmTempInfo.get(baseid).split(",")[0]);
                double lng = Double.parseDouble(gsmTempInfo.get(baseid).split(",")[1]);
                gsmInfo.Latitude = lat;
                gsmInfo.Longitude = lng;
            }
            else {
                try {
                    CellInfo cinfo = getCellInfos(baseid);
                    // Arguments go in getGsmInfo's order cid, lac, mnc, mcc. MCC and MNC are
                    // parsed as decimal, while LAC and CID are already decimal strings converted
                    // from hex.
                    GSMLocationInfo gsmLocationInfos = getGsmInfo(Integer.parseInt(cinfo.CID),Integer.parseInt(cinfo.LAC)
                            ,Integer.parseInt(cinfo.MNC),Integer.parseInt(cinfo.MCC));		
                    gsmInfo.Clone(gsmLocationInfos);
                } catch (NumberFormatException ex) {
                    // A malformed cell id leaves the result invalid.
                }
                if (gsmInfo.isValid()){
                    // Only valid answers are cached, so an id that failed is requested again on
                    // the next call.
                    gsmTempInfo.put(baseid, gsmInfo.Latitude + "," + gsmInfo.Longitude + "," + gsmInfo.Accuracy);
                }
            }
        }
        return gsmInfo;
    }
    
    /**
     * Asynchronous lookup reported to afterLoadGSMInfo through message what 0; a null id returns
     * without ever calling the listener.
     */
    public void getGSMLocationInfo(String baseid,String imei,CallBackListener callBackListener){
        myCallBackListener = callBackListener;
        GSMLocationInfo gsmInfo = new GSMLocationInfo();
        gsmInfo.BaseID = baseid;
        if (baseid != null) {
            // Even a cache hit goes through the handler's message queue rather than calling the
            // listener directly.
            if (gsmTempInfo.containsKey(baseid)){
                String tempInfo = gsmTempInfo.get(baseid);
                String[] tempInfoArr = tempInfo.split(",");
                // Only a three-field entry is used here; any other shape falls back to a fresh
                // request.
                if (tempInfoArr.length == 3) {
                    double lat = Double.parseDouble(tempInfoArr[0]);
                    double lng = Double.parseDouble(tempInfoArr[1]);
                    // Accuracy is truncated to an int, e.g. "550.9" gives 550.
                    int acc = (int)(Double.parseDouble(tempInfoArr[2]));
                    gsmInfo.Latitude = lat;
                    gsmInfo.Longitude = lng;
                    gsmInfo.Imei = imei;
                    gsmInfo.Accuracy = acc;
                    gsmInfo.setValid(true);
                    Message msg = handler.obtainMessage(0, gsmInfo);
                    handler.sendMessage(msg);                
                }
                else
                {
                    // The request runs on a new thread, and the result is posted with what 0
                    // whether or not it is valid, so the listener also receives invalid results.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CellInfo cinfo = getCellInfos(baseid);
                                GSMLocationInfo gsmLocationInfos = getGsmInfo(Integer.parseInt(cinfo.CID),Integer.parseInt(cinfo.LAC)
                                        ,Integer.parseInt(cinfo.MNC),Integer.parseInt(cinfo.MCC));
                                gsmInfo.Clone(gsmLocationInfos);
                            } catch (NumberFormatException ex) {
                                // A malformed cell id leaves the result invalid.
                            }
                            if (gsmInfo.isValid()){
                                gsmTempInfo.put(baseid, gsmInfo.Latitude + "," + gsmInfo.Longitude + "," + gsmInfo.Accuracy);
                            }
                            // Imei is set after caching, so it never becomes part of the cached
                            // entry.
                            gsmInfo.Imei = imei;
                            Message msg = handler.obtainMessage(0, gsmInfo);
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
            }
            else
            {
                // Same worker path as the case above, taken when the id has no cache entry at all.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CellInfo cinfo = getCellInfos(baseid);
                            GSMLocationInfo gsmLocationInfos = getGsmInfo(Integer.parseInt(cinfo.CID),Integer.parseInt(cinfo.LAC)
                                    ,Integer.parseInt(cinfo.MNC),Integer.parseInt(cinfo.MCC));
                            gsmInfo.Clone(gsmLocationInfos);
                        } catch (NumberFormatException ex) {
                            // A malformed cell id leaves the result invalid.
                        }
                        if (gsmInfo.isValid()){
                            gsmTempInfo.put(baseid, gsmInfo.Latitude + "," + gsmInfo.Longitude + "," + gsmInfo.Accuracy);
                        }
                        gsmInfo.Imei = imei;
                        Message msg = handler.obtainMessage(0, gsmInfo);
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        }
    }
    
    
    /**
     * Same lookup, but results go to afterLoadGSMInfoWithViewList with obj passed back unchanged,
     * packed with the info into a two-element list sent as what 1.
     */
    public void getGSMLocationInfo(String baseid,String imei,CallBackListener callBackListener,final Object obj){
        myCallBackListener = callBackListener;
        GSMLocationInfo gsmInfo = new GSMLocationInfo();
        gsmInfo.BaseID = baseid;
        if (baseid != null) {
            if (gsmTempInfo.containsKey(baseid)){
                // This overload's cache hit uses only the first two fields and, unlike the
                // three-argument version, sets neither accuracy nor the valid flag.
                double lat = Double.parseDouble(gsmTempInfo.get(baseid).split(",")[0]);
                double lng = Double.parseDouble(gsmTempInfo.get(baseid).split(",")[1]);
                gsmInfo.Latitude = lat;
                gsmInfo.Longitude = lng;
                gsmInfo.Imei = imei;
                List<Object> objects=new ArrayList<Object>();
                // The order matters: the handler reads the info from index 0 and obj from index 1.
                objects.add(gsmInfo);objects.add(obj);
                Message msg = handler.obtainMessage(1, objects);
                handler.sendMessage(msg);
            }
            else
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CellInfo cinfo = getCellInfos(baseid);
                            GSMLocationInfo gsmLocationInfo = getGsmInfo(Integer.parseInt(cinfo.CID),Integer.parseInt(cinfo.LAC)
                                    ,Integer.parseInt(cinfo.MNC),Integer.parseInt(cinfo.MCC));
                            gsmInfo.Clone(gsmLocationInfo);
                        } catch (NumberFormatException ex) {
                            // A malformed cell id leaves the result invalid.
                        }
                        if (gsmInfo.isValid()){
                            gsmTempInfo.put(baseid, gsmInfo.Latitude + "," + gsmInfo.Longitude + "," + gsmInfo.Accuracy);
                        }
                        gsmInfo.Imei = imei;
                        List<Object> objects=new ArrayList<Object>();
                        objects.add(gsmInfo);objects.add(obj);
                        Message msg = handler.obtainMessage(1, objects);
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        }
    }
    
    /**
     * afterLoadGSMInfo receives what 0 results and afterLoadGSMInfoWithViewList receives what 1
     * results, each on the handler's thread.
     */
    public interface CallBackListener {
        public void afterLoadGSMInfo(GSMLocationInfo gsmInfo);

        public void afterLoadGSMInfoWithViewList(GSMLocationInfo gsmInfo, Object obj);
    }
    /**
     * Created with the instance, so it is bound to the Looper of the thread that constructs
     * BaseIDToLocation; worker threads post here to get results back onto that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                final GSMLocationInfo gsmLocationInfo = (GSMLocationInfo)msg.obj;
                myCallBackListener.afterLoadGSMInfo(gsmLocationInfo);
                break;
            case 1:
                final List<Object> list=(List<Object>)msg.obj;
                final GSMLocationInfo gsmLocationInfo1=(GSMLocationInfo)list.get(0);
                final Object obj=list.get(1);
                myCallBackListener.afterLoadGSMInfoWithViewList(gsmLocationInfo1,obj);
                break;
            // Any other what value is ignored.
            default:
                break;
            }
        }
    };
}
