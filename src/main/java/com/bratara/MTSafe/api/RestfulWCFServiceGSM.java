/*
 * Posts a base-station description with its latitude and longitude to the GSM service to be saved.
 */
package com.bratara.MTSafe.api;

import com.bratara.MTSafe.datastructure.EnumHttpControlType;
import com.bratara.MTSafe.datastructure.EnumServiceType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RestfulWCFServiceGSM  extends RestfulWCFService {
    public RestfulWCFServiceGSM() {
        super(EnumServiceType.GSM);
    }

    public void saveGSM(double latitude,double longitude, String bsInfo,HTTPRemote.CallbackListener listener) {
        Map<String, String> params = new HashMap<String,String>();

        params.put("latitude",String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        params.put("baseid", bsInfo);

        // The values go as form parameters to <base>/SaveGSM with the SID flag on. A thrown
        // exception becomes a "BAD", false callback, so the caller still receives a reply.
        try{
            doHttpByMothed(EnumHttpControlType.Post,"SaveGSM",params,true,listener);
        } catch(Exception e) {
            try {
                listener.callBack("BAD",false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
}
