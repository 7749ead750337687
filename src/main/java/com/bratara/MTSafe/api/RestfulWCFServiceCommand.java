/*
 * Sends device commands and command-related queries to the command service. Command lists become a
 * JSON body through a Gson instance held by this object. IMEI arrays are flattened into one
 * comma-separated string, which goes into either the URL path or a form parameter.
 */
package com.bratara.MTSafe.api;

import com.google.gson.Gson;
import com.bratara.MTSafe.datastructure.CommandInfo;
import com.bratara.MTSafe.datastructure.EnumHttpControlType;
import com.bratara.MTSafe.datastructure.EnumServiceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestfulWCFServiceCommand  extends RestfulWCFService {
    private Gson gson=new Gson();
    public RestfulWCFServiceCommand() {
        super(EnumServiceType.Command);
    }

    /**
     * Posts the JSON list to the service's base URL. sendCommandsToP66 differs only in its
     * SendCommandsToP66 path.
     */
    public void sendCommands(List<CommandInfo> commands,HTTPRemote.CallbackListener listener){
        try{
            String commandsString = getCommandJsonString(commands);
            doHttpByMothed(EnumHttpControlType.Post, "", commandsString, true, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void sendCommandsToP66(List<CommandInfo> commands,HTTPRemote.CallbackListener listener){
        try{
            String commandsString = getCommandJsonString(commands);
            doHttpByMothed(EnumHttpControlType.Post, "SendCommandsToP66", commandsString, true, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void responseCommandResult(String [] ImeiNoArray,HTTPRemote.CallbackListener listener){
        try{
            String imeis = getImeiStringByArray(ImeiNoArray);
            // IMEIs become part of the path, so {"a","b"} gives ResponseResult/a,b, which is
            // posted with an empty body.
            String extUri= String.format("%s/%s", "ResponseResult",imeis);
            doHttpByMothed(EnumHttpControlType.Post, extUri, "", true, listener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void getOTAMostFitFiles(String[] imeis,HTTPRemote.CallbackListener callbackListener){
        try{
            // The value is the comma-joined list produced by getImeiStringByArray, not JSON.
            String jsonFormatedImeis = getImeiStringByArray(imeis);
            Map<String, String> params=new HashMap<String, String>();
            params.put("imeis",jsonFormatedImeis);
            doHttpByMothed(EnumHttpControlType.Post, "OTA/NewOTAFileName", params, true, callbackListener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Makes the inherited protected method public for callers of this class.
     */
    @Override
    public void closeConnection(){
        super.closeConnection();
    }

    private  String getCommandJsonString(List<CommandInfo> commands){
        // The list's runtime class, such as ArrayList, is passed as the type to serialize with.
        return gson.toJson(commands, commands.getClass());
    }

    private String getImeiStringByArray(String [] ImeiNoArray){
        // An empty array returns "". Otherwise entries are joined by commas in array order, so
        // {"a","b","c"} gives "a,b,c".
        String result="";
        for(String imei : ImeiNoArray) {
            if (result.equals("")) {
                result = imei;
            } else {
                result = result + "," + imei;
            }
        }
        return result;
    }
}
