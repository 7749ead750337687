/*
 * Sends one log message for the MTSafe software to the log service, stamped with the current time.
 */
package com.bratara.MTSafe.api;

import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.datastructure.EnumHttpControlType;
import com.bratara.MTSafe.datastructure.EnumServiceType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RestfulWCFServiceLog  extends RestfulWCFService {
    public RestfulWCFServiceLog() {
        super(EnumServiceType.Log);
    }

    public void SendMessage(String loginName, String logContent, String version, String logType,
                            String title,HTTPRemote.CallbackListener listener){
        Map<String, String> params=new HashMap<String, String>();
        // The current time is formatted with the pattern yyyy-MM-dd HH:mm:ss through DateTools.
        // softwareName is fixed, while the version and type come from the caller.
        params.put("occurTime", DateTools.stringToTimeZone("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis())));
        params.put("userName", loginName);
        params.put("message", logContent);
        params.put("softwareName","MTSafe");
        params.put("softwareVersion", version);
        params.put("messageType", logType);
        // String.valueOf turns a null title into the text "null" rather than a null entry.
        params.put("title", String.valueOf(title));

        // On any exception the listener receives "BAD" with false, the same as the address and GSM
        // calls.
        try{
            doHttpByMothed(EnumHttpControlType.Post,"SendMessage",params, true, listener);
        }catch(Exception e){
            try {
                listener.callBack("BAD",false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
}
