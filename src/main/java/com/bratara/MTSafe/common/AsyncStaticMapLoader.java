/*
 * Downloads photo and static-map bitmaps on background threads and shows them in ImageViews,
 * keeping them in a shared in-memory map. loadStaticPic fetches any image URL. loadStaticMap reads
 * user settings, converts the coordinates for the chosen provider (Google or Baidu), builds a
 * provider URL and fetches a map image. Both methods check the cache first and set a cached bitmap
 * directly. Otherwise a worker thread calls getHttpBitmap, stores the result and posts it to a
 * Handler made on the calling thread, which calls the listener and then updates the view.
 */
package com.bratara.MTSafe.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.android.gms.maps.model.LatLng;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.map.MeiMapType;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步静态地图类，比如告警下的报警图片。
 */
public class AsyncStaticMapLoader {
    
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/SOS");
    /**
     * This is static and reset by each constructor. It holds two kinds of key in one map: image
     * URLs from loadStaticPic and map centre strings from loadStaticMap. Download threads write it,
     * so it is synchronized.
     */
    private static Map<String, Bitmap> mCache = null;
    
    private XZPlus xzPlus = new XZPlus();
    private SettingTools settingTools;
    private String typeMap;
    
    /*定义接口，从Message中拿数据*/
    public interface CallBackListener {
        /**
         * Called on the Handler's thread only after a successful download; cache hits and failed
         * downloads never reach it.
         */
        public void staticMapImageLoad(ImageView imageView,Bitmap result);
    }
    
    /**
     * 构造函数
     */
    public AsyncStaticMapLoader() {
        //创建缓存
        mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    }
    
    /**
     * 将地址转换为二进制图片
     * @param imageView 显示图片的控件
     */
    public void loadStaticPic(final ImageView imageView,final String imgUrl,final CallBackListener callBack) {
        
        /*定义接口从Message中拿数据*/
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // 定义接口，从Message中拿数据
                callBack.staticMapImageLoad(imageView, (Bitmap) msg.obj);

                //改变显示的图象
                if (imageView != null) {
                    imageView.setImageBitmap( (Bitmap) msg.obj);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        };
        // A cached bitmap is shown at once, without calling the listener or changing visibility; a
        // null entry falls through to a new download.
        if (mCache.containsKey(imgUrl)) {
            Bitmap bm = mCache.get(imgUrl);
            if (bm != null) {
                imageView.setImageBitmap(bm);
                return;
            }
        }
        new Thread() {
            @Override
            public void run() {
                // getHttpBitmap returns null on any failure, in which case no message is sent and
                // the view is left as it was.
                Bitmap bitmap = getHttpBitmap(imgUrl);
                if (bitmap != null) {
                    // The key check keeps the first bitmap stored when two threads fetch the same
                    // URL, though both still post their own bitmap.
                    if (! mCache.containsKey(imgUrl)&&bitmap!=null) {
                        mCache.put(imgUrl, bitmap);
                    }
                    final Message msg = handler.obtainMessage(0, bitmap);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }
    
    /**
     * 根据拿到的地址加载静态图
     * @param imageView 显示图片的控件
     * @param lat 纬度
     * @param lng 经度
     */
    public void loadStaticMap(final ImageView imageView,
            final double lat,
            final double lng,
            final CallBackListener callBack,
            final Context cxt) {
        
        // The view is made visible before the settings are read, and it is hidden again below if
        // static maps are turned off.
        imageView.setVisibility(View.VISIBLE);
        
        /*用户选项*/
        String baiduStaticMapUrl="";
        String htmlString="";
        if(settingTools==null){
            settingTools = new SettingTools(cxt);
        }
        // Defaults to showing the map.
        Boolean showStaticMap = settingTools.getBooleanSharedWithDefault("show_static_map_in_alarm", true);
        // When no map type is stored, a zh-CN locale selects Baidu and every other locale selects
        // Google.
        int mapType = settingTools.getIntSharedWithDefault("map_type", 
                Utility.getLocaleLanguage().equals("zh-CN") 
                        ? MeiMapType.TYPE_BAIDU 
                        : MeiMapType.TYPE_GOOGLE);
        
        /*动态拼接地址，调用谷歌地图*/
        String center ="";
        if (mapType == MeiMapType.TYPE_GOOGLE){
            // Google centres are written latitude first from the converted point, e.g.
            // "22.54,114.05".
            LatLng point = xzPlus.gps2Google(new LatLngInfo(lat, lng));
            double mGoogleLat=point.latitude;
            double mGoogleLng=point.longitude;
            center= mGoogleLat+ "," + mGoogleLng;
            htmlString = "http://ditu.google.cn/maps/api/staticmap?center=" + center 
                    + "&zoom=14&size=" + imageView.getMeasuredWidth() + "x" + imageView.getHeight() 
                    + "&maptype=roadmap&markers=color:blue|label:1|" + center + "&sensor=false";
                        
        }
        else{
            /*动态拼接地址，调用百度地图*/
            GeoPoint mLatLon = xzPlus.gps2Baidu(new LatLngInfo(lat, lng));
            // Baidu centres are written longitude first from E6 integers, e.g. longitudeE6
            // 114050000 and latitudeE6 22540000 give "114.05,22.54".
            center = mLatLon.getLongitudeE6() / 1E6+ "," + mLatLon.getLatitudeE6() / 1E6;
            baiduStaticMapUrl="http://api.map.baidu.com/staticimage?center="
                    + center + "&width=" + imageView.getMeasuredWidth() + "&height=" + imageView.getHeight() 
                    + "&zoom=18&markers="+center;
        }
        typeMap = mapType == MeiMapType.TYPE_GOOGLE ? "Google" : "Baidu";
        
        /*是否显示静态地图*/
        if (!showStaticMap) {
            // With static maps turned off, the view is hidden and no download or callback happens.
            imageView.setVisibility(View.GONE);
        }else/*显示模式*/{
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    // 定义接口，从Message中拿数据
                    callBack.staticMapImageLoad(imageView, (Bitmap) msg.obj);

                    //改变显示的图象
                    if (imageView != null) {
                        imageView.setImageBitmap( (Bitmap) msg.obj);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            };
            
            // The key is the centre string, so the same coordinates are cached separately per
            // provider because of the different axis order; these keys share the map with URL keys
            // from loadStaticPic.
            if (mCache.containsKey(center)) {
                Bitmap bm = mCache.get(center);
                if (bm != null) {
                    imageView.setImageBitmap( bm);
                    return;
                }
            }
            
            // Copied into a final local so the worker thread can read it, because center is
            // reassigned above.
            final String central = center;
            new Thread() {
                @Override
                public void run() {
                    // Any drawable already on the view, such as a bitmap set by an earlier call,
                    // stops this thread before it downloads.
                    if ( imageView.getDrawable()!= null) {
                        return;
                    }
                    /*动态拼接Google地图的网址*/
                    String centerUrl;
                    // The worker builds its own URL at a fixed 600x500 size. Google uses zoom 14
                    // with a blue marker labelled 1, and Baidu uses zoom 18 with a marker at the
                    // centre.
                    if (mapType == MeiMapType.TYPE_GOOGLE) {
                        centerUrl = "http://ditu.google.cn/maps/api/staticmap?center=" + central 
                                + "&zoom=14&size=600x500&maptype=roadmap&markers=color:blue|label:1|" + central + "&sensor=false";
                    }
                    else /*百度*/{
                        centerUrl = "http://api.map.baidu.com/staticimage?center="
                                + central + "&width=600&height=500&zoom=18&markers="+central;                                                   
                    }
                    
                    Bitmap bitmap = getHttpBitmap(centerUrl);
                    
                    //取得bitmap
                    if (bitmap != null) {
                        // As in loadStaticPic, only a successful download is cached and posted.
                        if (!mCache.containsKey(central)&&bitmap!=null) {
                            mCache.put(central, bitmap);
                        }
                        final Message msg = handler.obtainMessage(0, bitmap);
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
    }
    
    /**
     * 将图片地址转换为二进制bitmap
     */
    private Bitmap getHttpBitmap(String imgUrl) {
        // Opens the URL and decodes the whole response body as one bitmap. Anything thrown,
        // including for a malformed URL or an HTTP error status, yields null, and BitmapFactory
        // also returns null for data it cannot decode.
        URL myFileURL;
        Bitmap bitmap = null;
        try {
            myFileURL = new URL(imgUrl);
            // 获得连接
            HttpURLConnection conn = (HttpURLConnection)myFileURL.openConnection();
            // 设置超时时间为6秒
            conn.setConnectTimeout(6000);
            // 支持输入流
            conn.setDoInput(true);
            // 关闭缓存
            conn.setUseCaches(false);
            // 取得Stream
            InputStream is = conn.getInputStream();
            // 取得Bitmap图片
            bitmap = BitmapFactory.decodeStream(is);
            // 关闭Stream
            is.close();
        } catch (Exception e) {
            // The failure is only printed; callers see it solely as a null result.
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
