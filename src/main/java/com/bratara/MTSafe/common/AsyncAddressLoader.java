/*
 * Turns a latitude/longitude pair into an address string and passes it to a listener and an
 * optional TextView. loadAddress first reads a user setting; with reverse lookup off it reports
 * the raw "lat,lng" pair. Otherwise it tries an in-memory map, then the location_info SQLite
 * table, and finally a web service on a background thread. Results reach the UI through a Handler
 * made on the calling thread, whose handleMessage calls the listener before setting the text.
 * Successful web lookups are written back to both the map and the table, so later calls stop
 * earlier.
 */
package com.bratara.MTSafe.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceAddress;
import com.bratara.MTSafe.database.DBHelper;
import com.bratara.MTSafe.datastructure.ResultInfo;

import java.util.HashMap;

import org.json.JSONException;

public class AsyncAddressLoader {
    /*住址地址*/
    public interface AddressListener {
        public void onSucceedGetAddress(TextView textView,String result);
    }
    
    /**
     * Keys are built by string concatenation, e.g. 22.5 and 113.9 give "22.5,113.9". The map is
     * static, yet each constructor replaces it with an empty one, so entries last only until the
     * next loader is created.
     */
    private static HashMap<String, String> cache = null;
    
    private final Gson gson = new Gson(); 
    private XZPlus xzPlus = new XZPlus();
    /**
     * Set by loadAddress on the reverse-lookup path before either database helper runs; the
     * helpers and the background callback use whichever database the latest call opened.
     */
    private SQLiteDatabase db;
    private SettingTools settingTools;
    
    public AsyncAddressLoader(){
        //创建缓存
        cache = new HashMap<String, String>();
        
    }
    
    /**
     * 得到数据库里的Address
     * <param name="lat">纬度</param>
     * <param name="lng">经度</param>
     */
    private String getAddressFromDataBase(double lat,double lng){
        // Matches rows whose coordinates equal the text form of lat and lng. When several rows
        // match, the loop keeps the last row's address; when none match, it returns null.
        String address = null;
        Cursor c =  db.query("location_info", 
                new String[] { "Address" }, 
                "Latitude=? and Longitude=?", 
                new String[] {String.valueOf(lat), String.valueOf(lng) }, null, null, null);
        while (c.moveToNext()) {
            address = c.getString(c.getColumnIndex("Address"));
        }
        c.close();
        return address;
    }
    
    /**
     * 将Address插入数据库
     * <param name="lat">纬度</param>
     * <param name="lng">经度</param>
     * <param name="address">传入值</param>
     */
    private void intsertAddressToDataBase(double lat,double lng,String address){
        ContentValues cv = new ContentValues();
        cv.put("Latitude", lat);
        cv.put("Longitude", lng);
        cv.put("Address", address);
        // Adds a new row on every call without checking for an existing row with the same
        // coordinates.
        db.insert("location_info", "", cv);
    }
    
    /**
     * Reports the address for lat/lng through callBack and textView, in this order of precedence:
     * setting off gives coordinates, then a cached non-empty address, then a stored database
     * address, then the web service. The Handler is created here, so the caller's thread needs a
     * Looper, normally the UI thread.
     */
    public void loadAddress(final TextView textView,final double lat, final double lng, final AddressListener callBack,final Context cxt) {
        // An exact zero in either coordinate counts as no position: nothing is shown and callBack
        // is never invoked.
        if (lat == 0 || lng == 0) {
            return;
        }
        /*获取用户设置*/
        //共享参数实例化类
        if(settingTools==null){
            settingTools = new SettingTools(cxt);
        }
        
        /*定义接口从Message中拿数据*/
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                //改变显示的Address
                callBack.onSucceedGetAddress(textView,String.valueOf(msg.obj));
                if(textView!=null){
                    textView.setText( String.valueOf(msg.obj));
                }
            }
        };
        
        /*是否逆解析地址*/
        Boolean reverse = settingTools.getBooleanSharedWithDefault("reverse_address", true);
        if (!reverse) {//如果不逆解析，直接返回经纬度
            final Message msg = handler.obtainMessage(0, lat + "," + lng);
            handler.sendMessage(msg);
        }
        else{//如果逆解析地址
            //创建数据库
            DBHelper dbHelper = new DBHelper(cxt);
            db = dbHelper.getWritableDatabase();
            if(textView!=null&&textView.getText().toString().equals("")){
                // Placeholder shown only while the view is empty; the handler replaces it when a
                // result arrives.
                textView.setText("......");
            }
            if (cache.containsKey(lat + "," + lng)) {//如果缓存中有
                String address = cache.get(lat + "," + lng);
                // A cached empty string skips both this branch and the database lookup, and falls
                // through to the web request below.
                if (!address.equals("")){//如果缓存中的值不为空
                    if (textView != null) {
                        // The text is set here at once and set again when the handler processes
                        // the message.
                        textView.setText(address);
                    }
                    if (address!=null) {
                        final Message msg = handler.obtainMessage(0, address);
                        handler.sendMessage(msg);
                        return;
                    }
                }
            }
            else{
                //缓存没有，查数据库
                String address = this.getAddressFromDataBase(lat, lng);
                if (address!=null)
                {
                    //SQLite拿数据
                    final Message msg = handler.obtainMessage(0, address);
                    handler.sendMessage(msg);
                    return;
                }
            }
            //缓存没有，则用Http取地址数据
            new Thread() {
                @Override
                public void run() {
                    RestfulWCFServiceAddress addressService = new RestfulWCFServiceAddress();
                    addressService.getAddress(lat, lng, new HTTPRemote.CallbackListener() {
                        @Override
                        public void callBack(String result, boolean valid) throws JSONException{
                            if (valid) {
                                ResultInfo resultInfo = gson.fromJson(result, ResultInfo.class);
                                // Only successful results are cached, and an existing entry is
                                // never overwritten.
                                if ( !cache.containsKey(lat + "," + lng) && resultInfo.state) {
                                    cache.put(lat + "," + lng, resultInfo.value);									
                                }
                                Message msg = null;
                                if (resultInfo.state) {
                                    // On success the value is also stored in location_info, so it
                                    // survives the in-memory map being reset by a new loader.
                                    msg = handler.obtainMessage(0, resultInfo.value);
                                    //将Address插入数据库
                                    intsertAddressToDataBase(lat,lng,resultInfo.value);
                                } else {
                                    // A failed lookup and an invalid response both fall back to
                                    // showing the coordinate pair.
                                    msg = handler.obtainMessage(0, lat + "," + lng);
                                }
                                handler.sendMessage(msg);
                            } 
                            else {
                                final Message msg = handler.obtainMessage(0, lat + "," + lng);
                                handler.sendMessage(msg);
                            }
                        }
                    });
                }
            }.start();
        }
    }
    
    
}
