/*
 * Builds and sends requests to the Tracker service. Each public method turns its arguments into
 * one of three request bodies: a JSON string made with Gson, a string-keyed parameter map, or an
 * empty string. It then picks an HTTP verb and a relative path and passes them, with the caller's
 * callback, to the inherited doHttpByMothed. No method returns a value, so any response can reach
 * the caller only through that callback. Exceptions raised while a request is issued are caught;
 * most methods only print them, while getOnlineState reports them through the callback.
 */
package com.bratara.MTSafe.api;

import com.google.gson.Gson;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.CompareLastLocationInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.DeviceInfoSimple;
import com.bratara.MTSafe.datastructure.EnumHttpControlType;
import com.bratara.MTSafe.datastructure.EnumServiceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RestfulWCFServiceTracker extends RestfulWCFService {

    /**
     * Date-aware Gson from Utility, used only by getAllLastLocation; the other methods that
     * serialize call Utility.getDateSerialerGson() again on each call.
     */
    private Gson gson = Utility.getDateSerialerGson();

    public RestfulWCFServiceTracker() {
        // Fixes the service type once, so every request this instance sends goes to the Tracker
        // service.
        super(EnumServiceType.Tracker);
    }

    public void getDeviceList(Boolean refresh, HTTPRemote.CallbackListener callback) {

    }

    public void getAllLastLocation(List<CompareLastLocationInfo> datas, HTTPRemote.CallbackListener callback) {
        // The whole list becomes one JSON array in a single POST to "LastLocation". A
        // serialization or request failure is only printed and the callback is not invoked.
        try {
            String json = gson.toJson(datas);
            doHttpByMothed(EnumHttpControlType.Post, "LastLocation", json, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getOnlineState(String userAccount, HTTPRemote.CallbackListener callback) {
        // For example, the account "abc" gives the path "OnlineState/All/abc". The account is
        // inserted as it stands, with no encoding here, so a slash inside it would add a path
        // segment.
        String extraString = String.format("%s/%s", "OnlineState/All", userAccount);
        try {
            doHttpByMothed(EnumHttpControlType.Get, extraString, "", true, callback);
        } catch (Exception e) {
            // Unlike most methods in this class, a failure is reported to the caller as
            // callback("BAD", false). A JSONException thrown by the callback itself is only
            // printed.
            try {
                callback.callBack("BAD", false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void eidtFuelPrice(String price, String carid, HTTPRemote.CallbackListener callback) {
        Map<String, String> params = new HashMap<String, String>();
        // price is already a String, so String.valueOf changes only a null price, which becomes
        // the text "null".
        params.put("price", String.valueOf(price));
        try {
            // The car id itself is the relative path. This is the only request in the class that
            // passes false as the fourth argument.
            doHttpByMothed(EnumHttpControlType.Post, carid, params, false, callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void getVehicleLastLocation(String ImeiNO, HTTPRemote.CallbackListener callback) {
        try {
            // Shares the "LastLocation" prefix with getAllLastLocation but asks for one device,
            // e.g. "LastLocation/<ImeiNO>", by GET.
            String extraString = String.format("%s/%s", "LastLocation", ImeiNO);
            doHttpByMothed(EnumHttpControlType.Get, extraString, "", true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getAllVehicleFirm(HTTPRemote.CallbackListener callback) {
        try {
            doHttpByMothed(EnumHttpControlType.Get, "VehicleFirm", "", true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getAllVehicleBrand(String firm, HTTPRemote.CallbackListener callback) {
        // The firm value becomes the last path segment, e.g. "VehicleBrand/<firm>";
        // getAllVehicleName builds its path from a brand value in the same way.
        String extraString = String.format("%s/%s", "VehicleBrand", firm);
        try {
            doHttpByMothed(EnumHttpControlType.Get, extraString, "", true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getAllVehicleName(String brand, HTTPRemote.CallbackListener callback) {
        String extraString = String.format("%s/%s", "VehicleName", brand);
        try {
            doHttpByMothed(EnumHttpControlType.Get, extraString, "", true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addDevice(DeviceInfoSimple deviceInfo, HTTPRemote.CallbackListener callback) {
        Utility.getDateSerialerGson().toJson(deviceInfo);
    }

    public void addOldDevice(String ImeiNo, String password, String userAccount, HTTPRemote.CallbackListener callback) {
        // The device's IMEI and password and the owning account travel as form-style map entries
        // rather than as JSON.
        Map<String, String> params = new HashMap<String, String>();
        params.put("imei", ImeiNo);
        params.put("password", password);
        params.put("userAccount", userAccount);
        try {
            doHttpByMothed(EnumHttpControlType.Post, "AddOldDevice", params, true, callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeTracker(String SN_IMEI_ID, String UserAccount, String DevicePassword, HTTPRemote.CallbackListener callback) {
        // Only these three fields of a fresh DeviceInfo are filled in; every other field keeps
        // whatever a new DeviceInfo holds when Gson serializes it.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.SN_IMEI_ID = SN_IMEI_ID;
        deviceInfo.UserAccount = UserAccount;
        deviceInfo.DevicePassword = DevicePassword;
        String jsonParams = Utility.getDateSerialerGson().toJson(deviceInfo);
        try {
            doHttpByMothed(EnumHttpControlType.Post, "RemoveDevice", jsonParams, true, callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateDevice(DeviceInfoSimple deviceInfoSimple, HTTPRemote.CallbackListener callback) {
        // The caller's whole DeviceInfoSimple is posted. The single-field update methods below
        // instead send a new object that holds only ImeiNo and one changed field.
        String jsonParams = Utility.getDateSerialerGson().toJson(deviceInfoSimple);
        try {
            doHttpByMothed(EnumHttpControlType.Post, "updatedevice", jsonParams, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateDeviceName(String imei, String name, HTTPRemote.CallbackListener callback) {
        // Pattern shared by the four update*(imei, …) methods: a new DeviceInfoSimple carrying
        // ImeiNo plus one field, sent with PUT to a path named for that field.
        DeviceInfoSimple deviceinfosimple = new DeviceInfoSimple();
        deviceinfosimple.ImeiNo = imei;
        deviceinfosimple.Name = name;
        String jsonParams = Utility.getDateSerialerGson().toJson(deviceinfosimple);
        try {
            doHttpByMothed(EnumHttpControlType.Put, "updatedevicename", jsonParams, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateDeviceSimNo(String imei, String simno, HTTPRemote.CallbackListener callback) {
        DeviceInfoSimple deviceinfosimple = new DeviceInfoSimple();
        deviceinfosimple.ImeiNo = imei;
        deviceinfosimple.PhoneNo = simno;
        String jsonParams = Utility.getDateSerialerGson().toJson(deviceinfosimple);
        try {
            doHttpByMothed(EnumHttpControlType.Put, "updatedevicesimno", jsonParams, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateDeviceRemark(String imei, String remark, HTTPRemote.CallbackListener callback) {
        DeviceInfoSimple deviceInfoSimple = new DeviceInfoSimple();
        deviceInfoSimple.ImeiNo = imei;
        deviceInfoSimple.Remark = remark;
        String jsonParams = Utility.getDateSerialerGson().toJson(deviceInfoSimple);
        try {
            doHttpByMothed(EnumHttpControlType.Put, "updatedeviceremark", jsonParams, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateDevicePassword(String imei, String password, HTTPRemote.CallbackListener callback) {
        DeviceInfoSimple deviceInfoSimple = new DeviceInfoSimple();
        deviceInfoSimple.ImeiNo = imei;
        deviceInfoSimple.Password = password;
        String jsonParams = Utility.getDateSerialerGson().toJson(deviceInfoSimple);
        try {
            doHttpByMothed(EnumHttpControlType.Put, "updatedevicepassword", jsonParams, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unbindDevice(String DeviceId, HTTPRemote.CallbackListener callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The device id goes to the server under the key "carId".
        params.put("carId", DeviceId);
        try {
            doHttpByMothed(EnumHttpControlType.Post, "UnBindDevice", params, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getDeviceIcon(String imei, HTTPRemote.CallbackListener callback) {
        // Path is "GetIcon/<imei>"; the icon data, if any, comes back only through the callback.
        String extraString = String.format("%s/%s", "GetIcon", imei);
        try {
            doHttpByMothed(EnumHttpControlType.Get, extraString, "", true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTrackerInfoField(String Field_TrackerInSystem, String value, HTTPRemote.CallbackListener callback) {
        Map<String, String> params = new HashMap<String, String>();
        // One generic key/text pair lets a caller change any single tracker field through the
        // "SingleField" endpoint.
        params.put("key", Field_TrackerInSystem);
        params.put("text", value);
        try {
            doHttpByMothed(EnumHttpControlType.Post, "SingleField", params, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closeConnection() {
        // Adds nothing to the base behaviour; it only delegates.
        super.closeConnection();
    }
}
