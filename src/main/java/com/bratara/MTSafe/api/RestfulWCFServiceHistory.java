/*
 * Requests the track history of one device over a time window from the history service. Each
 * method fills a Condition with the window, a speed value and an empty alarm filter, serializes it
 * to JSON and posts it. The methods differ in endpoint, in which Condition field carries the IMEI,
 * and in paging.
 */
package com.bratara.MTSafe.api;

import com.google.gson.Gson;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.Condition;
import com.bratara.MTSafe.datastructure.EnumHttpControlType;
import com.bratara.MTSafe.datastructure.EnumServiceType;

import java.util.Date;

public class RestfulWCFServiceHistory extends RestfulWCFService {
    public RestfulWCFServiceHistory() {
        super(EnumServiceType.History);
    }

    /**
     * The IMEI goes into TrackerName, and no paging fields are set here.
     */
    public void getHistory(String ImeiNO,Date fromDate,Date toDate,int maxSpeed,HTTPRemote.CallbackListener listener) {
        Condition myCondition=new Condition();
        myCondition.TrackerName=ImeiNO;
        myCondition.FromTime=fromDate;
        myCondition.ToTime=toDate;
        myCondition.AlarmEvent="";
        myCondition.Speed=maxSpeed;

        try{
            doHttpByMothed(EnumHttpControlType.Post, "", Utility.getConditionJsonString(myCondition), true,listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void getHistoryRecap(String ImeiNO, Date fromDate, Date toDate, int maxSpeed,HTTPRemote.CallbackListener listener){
        Condition myCondition=new Condition();
        myCondition.TrackerName=ImeiNO;
        myCondition.FromTime=fromDate;
        myCondition.ToTime=toDate;
        myCondition.AlarmEvent="";
        myCondition.Speed=maxSpeed;
        myCondition.StartIndex=0;
        // Starting at index 0 with a page size of 1000000 requests the whole window as a single
        // page.
        myCondition.PageSize=1000000;

        try{
            doHttpByMothed(EnumHttpControlType.Post,"Tracking",Utility.getConditionJsonString(myCondition), true,listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike the two methods above, this fills Imei, serializes with the date-aware Gson, and
     * posts to SimpleTracking with the SID flag off.
     */
    public void getHistorySimpleRecap(String ImeiNO, Date fromDate, Date toDate, int maxSpeed,HTTPRemote.CallbackListener listener){

        Condition condition=new Condition();
        condition.Imei=ImeiNO;
        condition.FromTime=fromDate;
        condition.ToTime=toDate;
        condition.AlarmEvent="";
        condition.Speed=maxSpeed;
        condition.StartIndex=0;
        condition.PageSize=1000000;

        Gson gson=Utility.getDateSerialerGson();
        String params=gson.toJson(condition);

        try {
            doHttpByMothed(EnumHttpControlType.Post, "SimpleTracking", params, false, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Makes the inherited protected method public.
     */
    @Override
    public void closeConnection() {
        super.closeConnection();
    }
}
