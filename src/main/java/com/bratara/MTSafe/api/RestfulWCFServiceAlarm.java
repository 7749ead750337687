/*
 * Queries and updates alarms through the alarm service. Each method packs its filters either into
 * a string map or into a Condition object serialized to JSON, then posts or deletes through the
 * base class dispatch. Exceptions from a request are only printed, so that path sends nothing to
 * the listener.
 */
package com.bratara.MTSafe.api;

import com.google.gson.Gson;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.Condition;
import com.bratara.MTSafe.datastructure.EnumAlarm;
import com.bratara.MTSafe.datastructure.EnumHttpControlType;
import com.bratara.MTSafe.datastructure.EnumServiceType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 通过接口获取报警信息
 */
public class RestfulWCFServiceAlarm extends RestfulWCFService {
    public RestfulWCFServiceAlarm() {
        super(EnumServiceType.Alarm);
    }
    /**
     * The time is sent as a long, and the code as its decimal text (code 7 becomes "7"). The
     * request is posted to <base>/Single.
     */
    public void getSingleAlarm(String imei, long alamTime, int alaram_mark, HTTPRemote.CallbackListener listener) {
        Map<String, String> params=new HashMap<String, String>();
        params.put("imei",imei);
        params.put("alarmTimeLong", "" + alamTime);
        params.put("alarmCode", "" + (alaram_mark));
        try{
            doHttpByMothed(EnumHttpControlType.Post, "Single", params, true, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a paged query and posts it to the bare base URL. The date-aware Gson from Utility
     * decides how FromTime and ToTime are written.
     */
    public void readAllAlarm(String imeiNO,Date fromDate,Date toDate,int startIndex,int pageSize,String alarmTypeString,HTTPRemote.CallbackListener listener) {
        Condition myCondition=new Condition();
        myCondition.FromTime=fromDate;
        myCondition.ToTime=toDate;
        myCondition.AlarmEvent=alarmTypeString;
        myCondition.StartIndex=startIndex;
        myCondition.PageSize=pageSize;
        myCondition.Imei=imeiNO;

        Gson gson=Utility.getDateSerialerGson();
        String params=gson.toJson(myCondition);

        try {
            doHttpByMothed(EnumHttpControlType.Post, "", params, true, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * No paging fields are set here. Codes are joined in array order: the first is written alone
     * and each later one follows a comma, so codes 3 and 5 give "3,5". An empty array leaves the
     * field empty.
     */
    public void readAlarmByEventType(String ImeiNO,Date fromDate,Date toDate,EnumAlarm[] typeArray,HTTPRemote.CallbackListener listener) {
        Condition myCondition=new Condition();
        myCondition.FromTime=fromDate;
        myCondition.ToTime=toDate;
        myCondition.AlarmEvent="";
        myCondition.Imei=ImeiNO;
        for (EnumAlarm typeString:typeArray){
            if(myCondition.AlarmEvent== ""){
                myCondition.AlarmEvent=String.valueOf(typeString.getValue());
            }else{
                myCondition.AlarmEvent=myCondition.AlarmEvent+","+String.valueOf(typeString.getValue());
            }
        }
        try {

            // Serializes through Utility.getConditionJsonString, not the date-aware Gson that
            // readAllAlarm uses.
            doHttpByMothed(EnumHttpControlType.Post, "", Utility.getConditionJsonString(myCondition), true, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void readAlarmByUserIdWithAlarmType(int userId,String alarmType,HTTPRemote.CallbackListener listener) {
        Map<String, String> params=new HashMap<String, String>();
        params.put("userId",String.valueOf(userId));
        // String.valueOf turns a null alarmType into the text "null". The Plus variant below
        // stores the value as given.
        params.put("alarmType", String.valueOf(alarmType));
        try {
            doHttpByMothed(EnumHttpControlType.Post, "UserAlarm", params, true, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same UserAlarm endpoint, with an extra showedIds entry.
     */
    public void readAlarmByUserIdWithAlarmTypePlus(int userId, String alarmType,String showed, HTTPRemote.CallbackListener listener) {
        Map<String, String> params=new HashMap<String, String>();
        params.put("userId",String.valueOf(userId));
        params.put("alarmType", alarmType);
        params.put("showedIds", showed);
        try {
            doHttpByMothed(EnumHttpControlType.Post, "UserAlarm", params, true, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void completeAlarm(String alarmId, HTTPRemote.CallbackListener listener) {
        try {
            // Sends a DELETE to <base>/alarmId with an empty body and the SID flag off.
            doHttpByMothed(EnumHttpControlType.Delete, alarmId, "", false, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
