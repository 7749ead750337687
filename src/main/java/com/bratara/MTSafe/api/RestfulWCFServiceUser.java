/*
 * Builds and sends User service requests for login, account binding, push-token saving, password
 * recovery, password change and profile editing. Each method packs its arguments into a string map
 * or a JSON string and calls the inherited doHttpByMothed with POST or PUT. Any response reaches
 * the caller through the callback. Map-based methods report a failed request as callback("BAD",
 * false), while editUserInfo only prints the error.
 */
package com.bratara.MTSafe.api;

import com.google.gson.Gson;
import com.bratara.MTSafe.datastructure.EnumHttpControlType;
import com.bratara.MTSafe.datastructure.EnumServiceType;
import com.bratara.MTSafe.datastructure.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;

public class RestfulWCFServiceUser extends RestfulWCFService {
    /**
     * Plain Gson, unlike the date-aware one used by the tracker client; only editUserInfo uses it.
     */
    private Gson gson = new Gson();

    public RestfulWCFServiceUser() {
        super(EnumServiceType.User);
    }

    public RestfulWCFServiceUser(int timeout) {
        super(EnumServiceType.User);
        // m_remote comes from the base class, so the timeout is set after super() and applies to
        // every later request from this instance.
        m_remote.setTimeout(timeout);
    }

    //region " Session "
    public void login(String account, String password, HTTPRemote.CallbackListener callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userAccount", account);
        params.put("password", password);
        // Offset in minutes, e.g. UTC+8 gives 28800000 ms / 1000 / 60 = 480. getRawOffset ignores
        // daylight saving, so during summer time the standard offset is still sent.
        params.put("timezone", String.valueOf(TimeZone.getDefault().getRawOffset()/1000/60));

        try {
            doHttpByMothed(EnumHttpControlType.Post, "LoginCommon", params, true, callback);
        } catch (Exception e) {
            try {
                // The caller learns of the failure through the same callback it would use for a
                // response. A JSONException thrown by that callback is only printed.
                callback.callBack("BAD", false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void bindSimpleAccount(String userAccount, String password, String simpleAccount, HTTPRemote.CallbackListener callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userAccount", userAccount);
        params.put("password", password);
        params.put("simpleAccount", simpleAccount);

        try {
            doHttpByMothed(EnumHttpControlType.Post, "BindSimpleAccouunt", params, true, callback);
        } catch (Exception e) {
            try {
                callback.callBack("BAD", false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void saveToken(String UserID, String deviceToken, String language, HTTPRemote.CallbackListener callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The caller's UserID is sent under the key "userId", together with the push token and the
        // language.
        params.put("userId", UserID);
        params.put("deviceToken", deviceToken);
        params.put("language", language);

        try {
            doHttpByMothed(EnumHttpControlType.Post, "SaveToken", params, true, callback);
        } catch (Exception e) {
            try {
                callback.callBack("BAD", false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void findPasswordToEmail(String userAccount, HTTPRemote.CallbackListener callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userAccount", userAccount);

        try {
            doHttpByMothed(EnumHttpControlType.Post, "FindPasswordToEmail", params, true, callBack);
        } catch (Exception e) {
            try {
                callBack.callBack("BAD", false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
    //endregion


    //region " User "
    public void editUserInfo(UserInfo user, HTTPRemote.CallbackListener callback) {
        // Sends CloneSimple() rather than the full UserInfo, with an empty relative path. A
        // serialization or request failure is only printed and the callback is not invoked.
        String json = gson.toJson(user.CloneSimple());
        try {
            doHttpByMothed(EnumHttpControlType.Put, "", json, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changePassword(String userAccount, String oldPas, String newPas, HTTPRemote.CallbackListener callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The old and new passwords travel together in one POST, so the check and the change
        // happen in a single request.
        params.put("userAccount", userAccount);
        params.put("oldPassword", oldPas);
        params.put("newPassword", newPas);

        try {
            doHttpByMothed(EnumHttpControlType.Post, "ChangePassword", params, true, callback);
        } catch (Exception e) {
            try {
                callback.callBack("BAD", false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
    //endregion


    @Override
    public void closeConnection() {
        // Adds nothing to the base behaviour; it only delegates.
        super.closeConnection();
    }
}
