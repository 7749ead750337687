/*
 * Asks the address service to turn a latitude and longitude pair into a detailed address, and
 * reports failures to the caller's listener.
 */
package com.bratara.MTSafe.api;

import com.bratara.MTSafe.datastructure.EnumHttpControlType;
import com.bratara.MTSafe.datastructure.EnumServiceType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RestfulWCFServiceAddress extends RestfulWCFService {
    public RestfulWCFServiceAddress() {
        super(EnumServiceType.Address);
    }

    public void getAddress(double latitude,double longitude,HTTPRemote.CallbackListener listener) {
        Map<String, String> params = new HashMap<String,String>();

        params.put("latitude",String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));

        // Coordinates are sent as decimal text, so 31.2 becomes "31.2", posted to
        // <base>/DetailAddress. If the request throws, the listener instead receives "BAD" with
        // false.
        try{
            doHttpByMothed(EnumHttpControlType.Post,"DetailAddress",params,true,listener);
        } catch(Exception e) {
            try {
                listener.callBack("BAD",false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
}
